/*
 * Drives one PrinterService the way the system and one bound client would. boot() clears
 * per-process static state, broadcasts BOOT_COMPLETED, builds the service from the intent the
 * receiver started and wraps the binder from onBind in a Messenger. send() posts a request whose
 * replyTo is the client Messenger. That Messenger's handler runs on the main looper, where it
 * queues a copy of each reply, logs it and passes it to the listener. Everything runs on the test
 * thread, so replies arrive only while idle(), pause() or await() runs the main looper.
 */
package com.galvator.boha.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.usbprint.TLog;
import com.galvator.boha.usbprinterlib.wireless.managers.PRIDNameMapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Plays the Android system and one client app: boots the device so BootReceiver starts the
 * service, creates and binds it, sends requests through its Messenger and collects the replies.
 */
public class ServiceHarness {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<PrinterService> controller;
    private Messenger service;
    /**
     * Replies not yet taken by await(). A matched reply is removed, so a second await for the same
     * what returns the next one, while log keeps every reply.
     */
    private final List<Message> replies = new ArrayList<>();
    /** Every reply in order of arrival, as "what arg1 arg2". */
    public final List<String> log = new ArrayList<>();
    private Listener listener;

    public interface Listener {
        void onReply(Message reply);
    }

    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The Looper recycles msg once handleMessage returns, so the queue and the listener
            // get this copy instead.
            Message copy = Message.obtain(msg);
            replies.add(copy);
            log.add(msg.what + " " + msg.arg1 + " " + msg.arg2);
            // Without a listener, replies are still queued and logged.
            if (listener != null)
                listener.onReply(copy);
        }
    });

    public ServiceHarness setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /** BOOT_COMPLETED, then the service BootReceiver started is created, started and bound. */
    public static ServiceHarness boot() {
        resetProcessState();
        ServiceHarness h = new ServiceHarness();
        h.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered only when the main looper runs, so getNextStartedService
        // would still be null without this.
        idle();
        Intent started = shadowOf(h.app).getNextStartedService();
        assertNotNull("BootReceiver started no service", started);
        assertEquals(Constants.SERVICE_CLASS, started.getComponent().getClassName());
        // create() and then startCommand with flags 0 and start id 1 follow the system's order,
        // and onBind below gets the same intent the receiver started.
        h.controller = Robolectric.buildService(PrinterService.class, started).create().startCommand(0, 1);
        h.service = new Messenger(h.controller.get().onBind(started));
        return h;
    }

    /** What one process keeps between services: a new test starts like a new process. */
    static void resetProcessState() {
        // These statics outlive a destroyed service in one JVM. Resetting them first makes each
        // boot see what a fresh process would.
        TLog.setEnabled(null, null);
        Utils.setContrast(Constants.DefaultContrast);
        try {
            // The private static field is set to null by reflection, so no earlier mapper carries
            // over into this boot.
            Field singleton = PRIDNameMapper.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public PrinterService service() {
        return controller.get();
    }

    public void send(int what, int arg1, int arg2, Bundle data) {
        Message msg = Message.obtain(null, what, arg1, arg2);
        if (data != null)
            msg.setData(data);
        // The service answers to replyTo, so without it no reply would reach the handler above.
        msg.replyTo = client;
        try {
            service.send(msg);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
        // The service's handler runs the request before send returns. Replies that other threads
        // post later need await() or pause().
        idle();
    }

    /** Sends and waits for the reply with the same what. */
    public Message call(int what, int arg1, int arg2, Bundle data) {
        send(what, arg1, arg2, data);
        return await(what, 5000);
    }

    /** The first reply with this what that was not taken yet, waiting up to timeoutMs. */
    public Message await(int what, long timeoutMs) {
        // Each round idles the looper, scans the queue and sleeps 10 ms, so a 5000 ms timeout
        // gives about 500 rounds before fail().
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            idle();
            for (Iterator<Message> it = replies.iterator(); it.hasNext(); ) {
                Message m = it.next();
                if (m.what == what) {
                    it.remove();
                    // A bundle taken from a Message needs a class loader to unparcel the library's
                    // Parcelable types. getData() gives an empty bundle when the reply carried
                    // none.
                    m.getData().setClassLoader(ServiceHarness.class.getClassLoader());
                    return m;
                }
            }
            sleep(10);
        } while (System.currentTimeMillis() < end);
        // fail() throws; the return below only satisfies the compiler.
        fail("no reply " + what + " (" + Constants.MessageAndStatusName(what) + ") within " + timeoutMs + " ms; got " + log);
        return null;
    }

    /** Lets queued replies arrive for ms milliseconds. */
    public void pause(long ms) {
        // As a do-while, pause(0) still idles once.
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    public void destroy() {
        // Idling after destroy delivers whatever onDestroy or still-running work posted to the
        // main looper.
        controller.destroy();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
