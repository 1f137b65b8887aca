/*
 * Robolectric tests for the network-engine settings reached through SpeechEventManager and
 * QuicEngine, for the long-connection Util helpers and for the model-file copy. setUp records the
 * QuicEngine statics, the private preConnectUrl, the custom library path and whether the SDK
 * directory under external storage existed. tearDown writes the recorded values back and removes
 * that directory only if the test made it.
 */
package com.baidu.speech.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.baidu.speech.asr.SpeechEventManager;
import com.baidu.speech.core.BDSSDKLoader;
import com.baidu.speech.utils.quic.NetError;
import com.baidu.speech.utils.quic.QuicEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

/** Network settings, long-connection utilities, model files. */
@RunWith(RobolectricTestRunner.class)
public class NetworkSettingsTest {
    /**
     * The getTurbonetParams key that holds the pre-connect prefixes.
     */
    private static final String PREFIX_KEY = "addPreconnPrefixes";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Global values from before the test, written back in tearDown.
     */
    private boolean oldExternal;
    private Object oldEngine;
    private String oldHost;
    private String oldPreConnectUrl;
    private String oldSoPath;
    private File sdkDir;
    /**
     * Whether the SDK directory existed before, so that tearDown removes only a directory the test
     * made.
     */
    private boolean sdkDirExisted;

    @Before
    public void setUp() throws Exception {
        oldExternal = QuicEngine.USE_EXTERNAL_ENGINE;
        oldEngine = QuicEngine.getInstance().getTurbonetEngine();
        oldHost = QuicEngine.getPreConnectHost();
        // setPreConnectHost(null) would give "https://null|...", so the private url is kept as well.
        oldPreConnectUrl = (String) preConnectUrlField().get(null);
        oldSoPath = BDSSDKLoader.getSoCustomPath();
        sdkDir = new File(Environment.getExternalStorageDirectory(), "baidu/speech");
        sdkDirExisted = sdkDir.exists();
    }

    @After
    public void tearDown() throws Exception {
        QuicEngine.USE_EXTERNAL_ENGINE = oldExternal;
        QuicEngine.getInstance().setTurbonetEngine(oldEngine);
        QuicEngine.setPreConnectHost(oldHost);
        preConnectUrlField().set(null, oldPreConnectUrl);
        BDSSDKLoader.setSoCustomPath(oldSoPath);
        // delete fails on a directory that still has files, so an existing parent with other
        // contents stays in place.
        if (!sdkDirExisted) {
            sdkDir.delete();
            sdkDir.getParentFile().delete();
        }
    }

    private static Field preConnectUrlField() throws Exception {
        Field f = QuicEngine.class.getDeclaredField("preConnectUrl");
        f.setAccessible(true);
        return f;
    }

    @Test
    public void networkSettingsWithoutTurbonet() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        QuicEngine quic = QuicEngine.getInstance();
        // With no engine handed in, init leaves the engine null.
        SpeechEventManager.setTurbonetEngine(null);
        quic.init(ctx);
        assertNull(quic.getTurbonetEngine());
        quic.init(ctx); // a failed init leaves hasInit false: the retry runs and fails the same way
        assertNull(quic.getTurbonetEngine());
        Object external = new Object();
        SpeechEventManager.setTurbonetEngine(external);
        quic.init(ctx); // an engine handed in is kept
        assertSame(external, quic.getTurbonetEngine());

        // The switch only sets QuicEngine.USE_EXTERNAL_ENGINE.
        SpeechEventManager.useExternalTurbonetEngine(true);
        assertTrue(QuicEngine.USE_EXTERNAL_ENGINE);
        SpeechEventManager.useExternalTurbonetEngine(false);
        assertFalse(QuicEngine.USE_EXTERNAL_ENGINE);

        String url = "https://vse.speech.example:443/v2/echo?a=1";
        // With the flag on, the host gains a leading q and _qc is appended after the query; with
        // it off, the url comes back unchanged.
        assertEquals("https://qvse.speech.example:443/v2/echo?a=1_qc",
                quic.getTurbonetUrl(url, true).toString());
        assertEquals(url, quic.getTurbonetUrl(url, false).toString());
        // Only the host changes; the same name inside the query stays as it is.
        assertEquals("https://qdcs.lab.test/v2/proxy?origin=dcs.lab.test_qc",
                quic.getTurbonetUrl("https://dcs.lab.test/v2/proxy?origin=dcs.lab.test", true).toString());

        // The pre-connect host leads the prefix list with |2, followed by the q host with |1, each
        // entry ending in a comma.
        SpeechEventManager.setPreConnectHost("pre.speech.example");
        assertEquals("pre.speech.example", QuicEngine.getPreConnectHost());
        HashMap params = SpeechEventManager.getTurbonetParams();
        String prefixes = "https://pre.speech.example|2,https://qvse.speech.example|1,";
        assertEquals(prefixes, params.get(PREFIX_KEY));
        assertEquals(true, params.get("enableBaiduDns"));
        assertEquals(true, params.get("enableQuic"));
        assertEquals(true, params.get("enablePreconn"));
        assertEquals("qvse.speech.example:443", params.get("setForcedQuicHints"));
        // Backup hosts pair each host with TB and TN addresses: the TCP ones for the plain hosts
        // and the QUIC ones for the q host.
        assertEquals("vse.speech.example|" + QuicEngine.TcpVipTB + ";" + QuicEngine.TcpVipTN
                        + ",qvse.speech.example|" + QuicEngine.QuicVipTB + ";" + QuicEngine.QuicVipTN
                        + ",audiotest.speech.example|" + QuicEngine.TcpVipTB + ";" + QuicEngine.TcpVipTN + ",",
                params.get("addBdnsBackupHosts"));
        // Empty and null hosts are ignored, so the host and the prefix list stay as they were.
        SpeechEventManager.setPreConnectHost("");
        SpeechEventManager.setPreConnectHost(null);
        assertEquals("pre.speech.example", QuicEngine.getPreConnectHost());
        assertEquals(prefixes, QuicEngine.getTurbonetParams().get(PREFIX_KEY));
        // QuicEngine.setPreConnectHost changes the list directly as well.
        QuicEngine.setPreConnectHost("other.speech.example");
        assertEquals("https://other.speech.example|2,https://qvse.speech.example|1,",
                QuicEngine.getTurbonetParams().get(PREFIX_KEY));

        // Name-not-resolved maps to 5004, while a timeout and an unknown 0 both map to 2100;
        // getInternalErrorCode gives 0 for a plain Object and for null.
        assertEquals(5004, NetError.netErrorToAsrError(NetError.ERR_NAME_NOT_RESOLVED));
        assertEquals(2100, NetError.netErrorToAsrError(NetError.ERR_CONNECTION_TIMED_OUT));
        assertEquals(2100, NetError.netErrorToAsrError(0));
        assertEquals(0, NetError.getInternalErrorCode(new Object()));
        assertEquals(0, NetError.getInternalErrorCode(null));
    }

    @Test
    public void longConnectionUtilities() throws Exception {
        String text = "{\"header\":\"event\",\"text\":\"你好 hello\"}";
        // The test reads the returned string as ISO-8859-1 bytes, one byte per char, and expects
        // valid gzip data from GZIPInputStream.
        String packed = com.baidu.speech.dcs.connection.Util.compress(text);
        InputStream in = new GZIPInputStream(
                new ByteArrayInputStream(packed.getBytes(StandardCharsets.ISO_8859_1)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        assertEquals(text, new String(out.toByteArray())); // compress uses the default charset
        // An empty string comes back as the same instance, and null comes back as null.
        String empty = "";
        assertSame(empty, com.baidu.speech.dcs.connection.Util.compress(empty));
        assertNull(com.baidu.speech.dcs.connection.Util.compress(null));

        // Big-endian: 0x01020304 gives 1, 2, 3, 4 and -2 gives -1, -1, -1, -2, and byteArrayToInt
        // turns each back into the int.
        byte[] b = com.baidu.speech.dcs.connection.Util.intToByteArray(0x01020304);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, b);
        assertEquals(0x01020304, com.baidu.speech.dcs.connection.Util.byteArrayToInt(b));
        b = com.baidu.speech.dcs.connection.Util.intToByteArray(-2);
        assertArrayEquals(new byte[] {-1, -1, -1, -2}, b);
        assertEquals(-2, com.baidu.speech.dcs.connection.Util.byteArrayToInt(b));

        // Defaults with nothing configured: port 443, pid 0, SSL flag 1 and empty strings.
        assertEquals(443, com.baidu.speech.dcs.connection.Util.getDcsLCPort());
        assertEquals(0, com.baidu.speech.dcs.connection.Util.getDcsLCPid());
        assertEquals(1, com.baidu.speech.dcs.connection.Util.isDcsLCSSlSocket());
        assertEquals("", com.baidu.speech.dcs.connection.Util.getDcsLCPam());
        assertEquals("", com.baidu.speech.dcs.connection.Util.getDcsLCUrl());
        assertEquals("", com.baidu.speech.dcs.connection.Util.getDcsLCUid());
        assertEquals("", com.baidu.speech.dcs.connection.Util.getLogId());
        assertEquals("", com.baidu.speech.dcs.connection.Util.getCuid());
    }

    @Test
    public void modelFiles() throws Exception {
        File src = tmp.newFile("model.dat");
        Files.write(src.toPath(), "model-A".getBytes(StandardCharsets.UTF_8));
        File dst = new File(tmp.getRoot(), "out/sub/model.dat"); // missing, parents too
        // The copy creates the missing directories and returns true.
        assertTrue(SpeechEventManager.initModelFile(src.getPath(), dst.getPath()));
        assertEquals("model-A", new String(Files.readAllBytes(dst.toPath()), StandardCharsets.UTF_8));

        // A fixed past time; if the file were rewritten, its modified time would change.
        long old = 1000000000000L;
        assertTrue(dst.setLastModified(old));
        assertTrue(SpeechEventManager.initModelFile(src.getPath(), dst.getPath()));
        assertEquals("an equal target is not rewritten", old, dst.lastModified());

        Files.write(dst.toPath(), "model-B".getBytes(StandardCharsets.UTF_8)); // same size, other MD5
        assertTrue(SpeechEventManager.initModelFile(src.getPath(), dst.getPath()));
        assertEquals("model-A", new String(Files.readAllBytes(dst.toPath()), StandardCharsets.UTF_8));

        // An empty source path, a null target and a missing source each return false without
        // creating the target.
        File none = new File(tmp.getRoot(), "none.dat");
        assertFalse(SpeechEventManager.initModelFile("", none.getPath()));
        assertFalse(SpeechEventManager.initModelFile(src.getPath(), null));
        assertFalse(SpeechEventManager.initModelFile(new File(tmp.getRoot(), "missing").getPath(),
                none.getPath()));
        assertFalse(none.exists());

        // Removes the directory if it is empty, so mkDir has to create it.
        if (sdkDir.exists()) {
            sdkDir.delete();
        }
        // mkDir makes the SDK directory under external storage.
        SpeechEventManager.mkDir();
        assertTrue(sdkDir.isDirectory());
        SpeechEventManager.mkDir(); // already there: no harm
        assertTrue(sdkDir.isDirectory());

        String soPath = tmp.newFolder("so").getPath();
        // setOfflineSoPath stores the path in BDSSDKLoader.
        SpeechEventManager.setOfflineSoPath(soPath);
        assertEquals(soPath, BDSSDKLoader.getSoCustomPath());
    }
}
