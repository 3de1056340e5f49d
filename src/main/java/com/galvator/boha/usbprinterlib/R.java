package com.galvator.boha.usbprinterlib;

public final class R {
	private R() { }
	public static final class string {
		private string() {}
		public static final int boha_service_id = 2130903045;
	}
}
