package com.galvator.boha.printer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.galvator.boha.stubs.NetworkPrinter;
import com.galvator.boha.stubs.UsbPrinterStandIn;
import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.NetPrinterStatus;
import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.PrintJobParcel;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.common.WirelessConfig;
import com.galvator.boha.usbprinterlib.config.Configuration;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The start (not a test: surefire's default run leaves it out). It plays the Android system and
 * one client app: lays out the stand-in printers asked for, boots so BootReceiver starts the
 * service, creates and binds it, sends the given messages and prints every reply as it comes, the
 * service's foreground notification once it is up and every new Toast after each command.
 * <pre>
 * mvn -q test -Dtest=PrinterServiceStart -Dusb=WS9900 -Dsend="7424; 256 0 2 label.png; wait 3000"
 * </pre>
 * System properties:
 * <ul>
 * <li>usb: USB printers, "TYPE[:nopaper][:refused]" separated by ',' (I9000, XL9800, WS9900)</li>
 * <li>net: network printers by name ("BOHA! ..."), "NAME[:nopaper][:unreachable]" separated by ','</li>
 * <li>settings: a properties file put where Configuration reads it</li>
 * <li>send: commands separated by ';' (below); wait: ms to collect replies after each (1500)</li>
 * </ul>
 * Commands: "WHAT [ARG1 [ARG2]]" for any command code (decimal or 0x..), and
 * "256 PRID COPIES FILE.png", "3072 PRID COPIES FILE", "7936 CONTRAST", "12288 MODE ID ADDRESS PORT"
 * (PORT "n1" = the first network printer's port), "1792|2048 PRID REQTYPE REQUEST VALUE",
 * "4864 PRID HEXBYTES INSIZE"; given without its data ("12288", "4864 0") such a command goes with
 * arg1 and no bundle. "wait MS"; "restart" (destroys the service and boots as a new process);
 * printers are u1, u2.. and n1, n2..: "paper PRINTER in|out", "attach TYPE", "detach uN",
 * "permit uN yes|no", "reach nN yes|no", "announce nN yes|no".
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterServiceStart {
    private final List<UsbPrinterStandIn> usb = new ArrayList<>();
    private final List<NetworkPrinter> net = new ArrayList<>();
    private ServiceHarness h;
    private int toastsShown = 0;

    @Test
    public void run() throws Exception {
        for (String spec : list("usb", ",")) {
            String[] p = spec.split(":");
            UsbPrinterStandIn printer = UsbPrinterStandIn.attach(PRN.PrinterType.valueOf(p[0].trim()), !has(p, "refused"), false);
            printer.setOutOfPaper(has(p, "nopaper"));
            usb.add(printer);
            say("USB printer u" + usb.size() + ": " + printer.type + " " + printer.device.getDeviceName());
        }
        for (String spec : list("net", ",")) {
            String[] p = spec.split(":");
            NetworkPrinter printer = new NetworkPrinter(p[0].trim()).start();
            printer.setPaperOut(has(p, "nopaper"));
            printer.setReachable(!has(p, "unreachable"));
            net.add(printer);
            say("network printer n" + net.size() + ": '" + printer.getServiceName() + "' at 127.0.0.1:" + printer.getPort());
        }
        String settings = System.getProperty("settings", "");
        if (!settings.isEmpty()) {
            File to = new File(RuntimeEnvironment.getApplication().getFilesDir(), Configuration.FILE_NAME);
            Files.copy(new File(settings).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            say("settings: " + settings + " -> " + to);
        }

        boot();
        long waitMs = Long.parseLong(System.getProperty("wait", "1500"));
        for (String command : list("send", ";")) {
            say("-> " + command);
            if (run(command.split("\\s+")))
                h.pause(waitMs);
            showToasts();
        }
        h.destroy();

        for (int i = 0; i < usb.size(); i++)
            say("u" + (i + 1) + " received: " + usb.get(i).summary());
        for (int i = 0; i < net.size(); i++) {
            NetworkPrinter printer = net.get(i);
            say("n" + (i + 1) + " received: " + printer.getStatusInquiries() + " status inquiries, documents " + printer.getDocuments());
            printer.close();
        }
    }

    private void boot() {
        h = ServiceHarness.boot().setListener(PrinterServiceStart::printReply);
        Notification n = shadowOf(h.service()).getLastForegroundNotification();
        if (n != null)
            say("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        say("service started in " + h.service().operationMode() + " mode");
        showToasts();
    }

    private void showToasts() {
        List<Toast> toasts = shadowOf(h.app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++)
            say("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
    }

    /** Returns whether to wait for replies afterwards. */
    private boolean run(String[] c) throws Exception {
        switch (c[0]) {
            case "wait":
                h.pause(Long.parseLong(c[1]));
                return false;
            case "restart":
                h.destroy();
                boot();
                return false;
            case "paper":
                if (c[1].startsWith("u")) usbPrinter(c[1]).setOutOfPaper("out".equals(c[2]));
                else netPrinter(c[1]).setPaperOut("out".equals(c[2]));
                return false;
            case "attach":
                usb.add(UsbPrinterStandIn.attach(PRN.PrinterType.valueOf(c[1]), false, true));
                say("USB printer u" + usb.size() + " attached");
                return true;
            case "detach":
                usbPrinter(c[1]).detach(true);
                return true;
            case "permit":
                usbPrinter(c[1]).answerPermission("yes".equals(c[2]));
                return true;
            case "reach":
                netPrinter(c[1]).setReachable("yes".equals(c[2]));
                return false;
            case "announce":
                if ("yes".equals(c[2])) netPrinter(c[1]).announce();
                else netPrinter(c[1]).unannounce();
                return true;
        }
        int what = num(c[0]);
        int arg1 = c.length > 1 && c[1].matches("-?\\d+|0x\\p{XDigit}+") ? num(c[1]) : 0;
        Bundle data = new Bundle();
        Message msg = null;
        try {
            switch (what & Constants.MESSAGE_MASK) {
                case Constants.MESSAGE_PRINT: {
                    PrintJobParcel job = new PrintJobParcel(arg1, loadBitmap(c[3]));
                    job.setCopyNumber(num(c[2]));
                    msg = job.makeMessage(what);
                    break;
                }
                case Constants.MESSAGE_SEND_PRN_FILE:
                    data.putInt(Constants.KEY_COPY_NUMBER, num(c[2]));
                    data.putByteArray(Constants.KEY_PRINT_PARAMETERS, Files.readAllBytes(new File(c[3]).toPath()));
                    break;
                case Constants.MESSAGE_SET_CONTRAST:
                    data.putFloat(Constants.KEY_FLOAT_VALUE, Float.parseFloat(c[1]));
                    break;
                case Constants.MESSAGE_WI_SETTINGS_SET: {
                    int port = c[4].startsWith("n") ? netPrinter(c[4]).getPort() : num(c[4]);
                    data = new WirelessConfig(IWirelessConfig.Mode.valueOf(c[1]), num(c[2]), c[3], port).createBundle();
                    break;
                }
                case Constants.MESSAGE_CONTROL_PIPE_REQUEST:
                case Constants.MESSAGE_CONTROL_PIPE_REQUEST_NOW:
                    data.putIntArray(Constants.KEY_REQUEST_PARAMETERS, new int[]{num(c[2]), num(c[3]), num(c[4])});
                    break;
                case Constants.MESSAGE_BULK_DATA_REQUEST: {
                    byte[] bytes = new byte[c[2].length() / 2];
                    for (int i = 0; i < bytes.length; i++)
                        bytes[i] = (byte) Integer.parseInt(c[2].substring(2 * i, 2 * i + 2), 16);
                    data.putByteArray(Constants.KEY_REQUEST_PARAMETERS, bytes);
                    data.putInt(Constants.KEY_DATA_SIZE, num(c[3]));
                    break;
                }
                default:
                    h.send(what, arg1, c.length > 2 ? num(c[2]) : 0, null);
                    return true;
            }
        } catch (ArrayIndexOutOfBoundsException noData) {     // a data command given without its data
            h.send(what, arg1, 0, null);
            return true;
        }
        if (msg == null) {
            h.send(what, arg1, 0, data);
        } else {
            h.send(msg.what, msg.arg1, msg.arg2, msg.getData());
        }
        return true;
    }

    private static void printReply(Message m) {
        StringBuilder sb = new StringBuilder("<- ").append(Constants.MessageAndStatusName(m.what))
                .append(" arg1=").append(m.arg1).append(" arg2=").append(m.arg2);
        Bundle data = m.peekData();
        if (data != null) {
            data.setClassLoader(PrinterServiceStart.class.getClassLoader());
            for (String key : data.keySet()) {
                Object value = data.get(key);
                if (value instanceof NetPrinterStatus)
                    value = ((NetPrinterStatus) value).debugDescription();
                else if (value instanceof PrinterProperties && value.getClass() == PrinterProperties.class)
                    value = ((PrinterProperties) value).shortDescription();
                sb.append("\n     ").append(key).append(" = ").append(value);
            }
        }
        say(sb.toString());
    }

    /** Decoded here, in the plain JVM, so the bitmap gets the file's real pixels. */
    private static Bitmap loadBitmap(String path) throws Exception {
        BufferedImage image = ImageIO.read(new File(path));
        int w = image.getWidth(), h = image.getHeight();
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private UsbPrinterStandIn usbPrinter(String ref) {
        return usb.get(Integer.parseInt(ref.substring(1)) - 1);
    }

    private NetworkPrinter netPrinter(String ref) {
        return net.get(Integer.parseInt(ref.substring(1)) - 1);
    }

    private static List<String> list(String property, String separator) {
        List<String> items = new ArrayList<>();
        for (String item : System.getProperty(property, "").split(separator))
            if (!item.trim().isEmpty())
                items.add(item.trim());
        return items;
    }

    private static boolean has(String[] parts, String flag) {
        for (int i = 1; i < parts.length; i++)
            if (flag.equals(parts[i].trim()))
                return true;
        return false;
    }

    private static int num(String s) {
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    private static void say(String text) {
        System.out.println(text);
    }
}
