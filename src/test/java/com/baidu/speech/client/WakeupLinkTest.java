/*
 * Robolectric tests for the link that carries wake-up angles from the device to the app and x, y
 * values back, with the test playing the device over Unix domain sockets in a temporary directory.
 * setUp clears the ClientManager singleton and turns enableIPC on, so each test builds its own
 * manager. tearDown closes that manager, restores both values and deletes the directory. The
 * helpers frame little-endian ints for the device to write, read the socket without checked
 * exceptions, count live InputThread and OutputThread loops, and split the AudioManager parameter
 * text recorded by the RecordingAudioManager shadow.
 */
package com.baidu.speech.client;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.baidu.duer.dcs.link.acl.AppFakes;
import com.baidu.speech.asr.SpeechConstant;
import com.baidu.speech.utils.CFun;
import com.etsy.net.a;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** The wake-up direction link; the test plays the device side. */
@RunWith(RobolectricTestRunner.class)
public class WakeupLinkTest {
    /**
     * Singleton and flag values from before the test, put back in tearDown.
     */
    private Object savedInstance;
    private boolean savedIpc;
    private Path dir;
    private ClientManager manager;

    @Before
    public void setUp() throws Exception {
        // Clears the singleton so getInstance builds a manager of the type this test asks for.
        savedInstance = instanceField().get(null);
        instanceField().set(null, null);
        savedIpc = ClientManager.enableIPC;
        // IPC is switched on because the link tests send through the socket.
        ClientManager.enableIPC = true;
        dir = Files.createTempDirectory("wl");
    }

    @After
    public void tearDown() throws Exception {
        if (manager != null) {
            // Closes the client so its loops and socket end before the next test.
            manager.closeClient();
        }
        instanceField().set(null, savedInstance);
        ClientManager.enableIPC = savedIpc;
        // Removes the socket files and the directory, children first.
        delete(dir.toFile());
    }

    @Test
    public void wakeupAngleReachesAppAndXyReachesDevice() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Threads alive before the client starts, so that loopsRunning counts only the link's own
        // loops.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        manager = ClientManager.getInstance(ctx, Client.TYPE_DomainUDP);
        // The socket is expected at ipc/bf_dir_sdk under dir.
        assertTrue(manager.startClient(Client.TYPE_DomainUDP, "../.." + dir));
        List<String> heard = new CopyOnWriteArrayList<>();
        manager.registerListener((name, params, data, off, len) -> heard.add(name + " " + params));
        Path sock = dir.resolve("ipc/bf_dir_sdk");
        try (SocketChannel device = SocketChannel.open(UnixDomainSocketAddress.of(sock))) {
            // Non-blocking, so the polling reads inside waitFor return 0 instead of waiting.
            device.configureBlocking(false);
            // One frame, type 2 with angle -90, written as two little-endian ints; the app should
            // hear the wake-up angle event with 270.
            device.write(frames(2, -90));
            AppFakes.waitFor("the angle", () -> !heard.isEmpty());
            assertEquals(asList(SpeechConstant.CALLBACK_EVENT_WAKEUP_ANGLE + " 270"), heard);

            // With IPC off, sendDataToRom(7, 8) should send nothing; the pause gives any such
            // bytes time to arrive.
            ClientManager.enableIPC = false;
            manager.sendDataToRom(7, 8);
            AppFakes.settle(300);
            ClientManager.enableIPC = true;
            // 0x01020304 and -2 go out as two little-endian ints, 8 bytes in all.
            manager.sendDataToRom(0x01020304, -2);
            // One byte more than expected, so any extra byte, such as one from the call made with
            // IPC off, would push the position past 8.
            ByteBuffer got = ByteBuffer.allocate(9);
            AppFakes.waitFor("x, y", () -> read(device, got) >= 0 && got.position() >= 8);
            AppFakes.settle(100);
            read(device, got);
            assertEquals(8, got.position());
            assertArrayEquals(new byte[] {4, 3, 2, 1, -2, -1, -1, -1}, Arrays.copyOf(got.array(), 8));
            // One input loop and one output loop run for the client.
            assertEquals(2, loopsRunning(before));

            manager.closeClient();
            // After closeClient the device reads end of stream, both loops stop and the socket
            // file is removed.
            AppFakes.waitFor("the device to see the end", () -> read(device, ByteBuffer.allocate(1)) < 0);
            AppFakes.waitFor("both loops to end", () -> loopsRunning(before) == 0);
            assertFalse(Files.exists(sock));
        }
    }

    @Test
    public void inputThreadNormalisesAnglesAndSkipsOtherTypes() throws Exception {
        String file = dir + "/s";
        // a and InputThread run directly here, without ClientManager.
        a socket = new a(dir.toString(), file, 0);
        InputThread in = new InputThread(socket);
        List<String> heard = new CopyOnWriteArrayList<>();
        in.setListener(heard::add);
        Thread loop = new Thread(in);
        loop.start();
        try (SocketChannel device = SocketChannel.open(UnixDomainSocketAddress.of(file))) {
            // Four frames: -90 gives 270, -400 gives 0, the type 3 frame is skipped and 359 stays
            // 359.
            device.write(frames(2, -90, 2, -400, 3, 45, 2, 359));
            AppFakes.waitFor("three angles", () -> heard.size() >= 3);
            assertEquals(asList("270", "0", "359"), heard);
        } finally {
            // Stops the loop and calls c() and d() on the socket, then waits up to 15 seconds for
            // the thread to end.
            in.setStart(false);
            socket.c();
            socket.d();
            loop.join(15000);
        }
        assertFalse(loop.isAlive());
    }

    @Test
    public void outputThreadSendsAMessageSetWhileTheLastIsWritten() throws Exception {
        String file = dir + "/o";
        a socket = new a(dir.toString(), file, 0);
        OutputThread out = new OutputThread(socket);
        out.setStart(true);
        Thread loop = new Thread(out);
        loop.start();
        // Large enough that its write is still under way when the next message is set.
        byte[] big = new byte[4 << 20];
        try (SocketChannel device = SocketChannel.open(UnixDomainSocketAddress.of(file))) {
            out.setMsg(big);
            // Room for the big message, the 4 bytes of "next" and one more.
            ByteBuffer got = ByteBuffer.allocate(big.length + 5);
            // The channel is still blocking here, so this read waits for the first bytes.
            AppFakes.waitFor("the big write under way", () -> read(device, got) > 0);
            out.setMsg("next".getBytes());
            device.configureBlocking(false);
            // No header is expected: "next" must follow the big message directly at offset
            // big.length.
            AppFakes.waitFor("both messages", () -> read(device, got) >= 0 && got.position() >= big.length + 4);
            assertEquals("next", new String(got.array(), big.length, 4));
        } finally {
            out.setStart(false);
            socket.c();
            socket.d();
            loop.join(15000);
        }
        assertFalse(loop.isAlive());
    }

    @Test
    public void cfunByteOrderBothWays() {
        // The same int in both byte orders; byteToIntArray reads little-endian ints and ignores
        // the ninth byte, which doesn't fill a whole int.
        assertArrayEquals(new byte[] {4, 3, 2, 1}, CFun.intToByteArray(0x01020304, ByteOrder.LITTLE_ENDIAN));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, CFun.intToByteArray(0x01020304, ByteOrder.BIG_ENDIAN));
        assertArrayEquals(new int[] {0x01020304, -2},
                CFun.byteToIntArray(new byte[] {4, 3, 2, 1, -2, -1, -1, -1, 9}));
    }

    /**
     * Records the parameter text as the platform gets it: ShadowAudioManager refuses pairs with an
     * empty value ("baidu_spil1=;"), which the platform's parser takes.
     */
    @Implements(AudioManager.class)
    public static class RecordingAudioManager extends ShadowAudioManager {
        /**
         * Every parameter text in call order; it is static so the test can read what the shadow
         * saw.
         */
        static final List<String> sent = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void setParameters(String keyValuePairs) {
            sent.add(keyValuePairs);
        }
    }

    @Test
    @Config(shadows = RecordingAudioManager.class)
    public void singleCommandSplitsBase64IntoFourParameters() {
        // The list is static, so it is emptied before this test counts its texts.
        RecordingAudioManager.sent.clear();
        // TYPE_SINGLE_COMMAND sends through AudioManager.setParameters as four baidu_spil values.
        manager = ClientManager.getInstance(RuntimeEnvironment.getApplication(), Client.TYPE_SINGLE_COMMAND);
        assertTrue(manager.startClient(Client.TYPE_SINGLE_COMMAND, "unused"));

        manager.sendDataToRom(0x01020304, -2);
        // 8 bytes encode to 12 Base64 characters, all in baidu_spil0, with the other three values
        // empty.
        String b12 = Base64.encodeBase64String(new byte[] {4, 3, 2, 1, -2, -1, -1, -1});
        assertEquals(12, b12.length());
        assertEquals(asList(b12, "", "", ""), lastSpils());

        // 75 bytes give 100 characters: 63 in spil0 and 37 in spil1.
        String b100 = Base64.encodeBase64String(bytes(75));
        manager.setMsg(bytes(75));
        assertEquals(asList(b100.substring(0, 63), b100.substring(63), "", ""), lastSpils());

        // 186 bytes give 248 characters: 63, 63, 63 and 59.
        String b248 = Base64.encodeBase64String(bytes(186));
        manager.setMsg(bytes(186));
        assertEquals(asList(b248.substring(0, 63), b248.substring(63, 126), b248.substring(126, 189),
                b248.substring(189)), lastSpils());

        manager.setMsg(bytes(189)); // 252 characters: nothing is sent
        assertEquals(3, RecordingAudioManager.sent.size());
    }

    /** baidu_spil0..3 of the last parameter text, split as the platform splits it (";", then the first "="). */
    private static List<String> lastSpils() {
        // Empty pairs are skipped, and splitting at the first "=" keeps Base64 padding inside the
        // value; a pair without "=" would throw.
        List<String> sent = RecordingAudioManager.sent;
        Map<String, String> values = new HashMap<>();
        for (String pair : sent.get(sent.size() - 1).split(";")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                values.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return asList(values.get("baidu_spil0"), values.get("baidu_spil1"), values.get("baidu_spil2"),
                values.get("baidu_spil3"));
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // Steps by 7 and wraps on the byte cast, so the bytes vary across the whole array.
            b[i] = (byte) (i * 7 + 1);
        }
        return b;
    }

    private static ByteBuffer frames(int... ints) {
        // Four bytes per int in little-endian order, flipped so the buffer is ready to be written.
        ByteBuffer b = ByteBuffer.allocate(ints.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i : ints) {
            b.putInt(i);
        }
        b.flip();
        return b;
    }

    private static int read(SocketChannel device, ByteBuffer into) {
        try {
            // Wraps a failed read in AssertionError so the call can sit inside a waitFor lambda.
            return device.read(into);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Threads started during the test that are inside InputThread.run or OutputThread.run. */
    private static int loopsRunning(Set<Thread> before) {
        int n = 0;
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : e.getValue()) {
                // Counts a thread once, through the break, if it started during the test and has a
                // run frame of either loop class.
                if (!before.contains(e.getKey()) && f.getMethodName().equals("run")
                        && (f.getClassName().equals(InputThread.class.getName())
                        || f.getClassName().equals(OutputThread.class.getName()))) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    private static Field instanceField() throws Exception {
        // The private singleton field of ClientManager.
        Field f = ClientManager.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        return f;
    }

    private static void delete(File f) {
        // listFiles gives null for plain files, which ends the recursion; children are removed
        // before their directory.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
