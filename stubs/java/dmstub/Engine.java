/*
 * Stand-in for the native device-management engine (libqcc) and its file service
 * (libqccfileservice), which are not available here. stubs/native/qcc.c and
 * stubs/native/qccfileservice.c forward every native method of
 * com.qualcomm.qti.innodme.DMEFacade and com.qualcomm.qti.innodme.DMEFileService to the static
 * method of the same name in this class.
 *
 * The management tree is a map of node URI to text value, loaded from and saved to the tree file
 * ("uri=value" lines) in the working folder. A session runs on a thread the app starts through
 * devCtl("THREAD", "create"), sends the device data to the server named by ./DMAcc/AppAddr/Addr
 * through devCtl("HTTP", ...) and applies the server's answer, one command a line:
 *   Replace <uri> <value>             sets a node
 *   Exec <uri> <indexes> [correlator] calls DMEFacade.QDMAFileTransferer for ./Qcc/File/D or U
 *   DevCtl <prop> [<cmd> [<param>]]   calls DMEFacade.devCtl(prop, cmd, param)
 * Event 2 (IPTH_EVENT_TERMINATE) ends the running session: nothing more of the answer is applied
 * and the session ends with status IPTH_ERR_CANCEL. Other events are only logged.
 * The dropbox root is the folder named by the system property qdma.dropbox.root (default
 * java.io.tmpdir/qdma-dropbox).
 */
package dmstub;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.dme.DMEConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public final class Engine {
    private static final String LOG_TAG = "EngineStub";

    private static final String ADDR_NODE = "./DMAcc/AppAddr/Addr";
    private static final String DEVID_NODE = "./DevInfo/DevId";
    private static final String CHECKINFREQ_NODE = "./Qcc/Reg/Cfg/CheckInFreq";
    /** The collectors the engine knows: ./Qcc/Collectors/<id>/DefaultOptin = <n>. */
    private static final String COLLECTORS_NODE = "./Qcc/Collectors/";
    private static final String DEFAULT_OPTIN = "/DefaultOptin";

    /** Device data asked through devCtl and sent in every session request. */
    private static final String[] DEVICE_DATA = {
            "MANUFACTURER", "MODEL", "SWVERSION", "/Chip", "/Device", "/OsVersion", "/TAC",
            "/ChipsetSerial", "/ServingOperatorName", "/ServingOperator", "/SimOperatorName",
            "/SimOperator", "/Display", "/LocalTime", "/ActiveNetworkInfo",
            "/SystemElapsedRealtime", "/IsRoaming", "/LicenseList", "/ClientState",
            "/XtraDlStatus"
    };

    private static final Map<String, String> sTree = new TreeMap<>();
    private static File sTreeFile = null;
    private static final AtomicInteger sSessions = new AtomicInteger();
    /** Set by the terminate event while a session runs, until that session ends. */
    private static boolean sTerminated = false;
    /** Collector ids whose campaign was started by cmdOptIn / startModuleCamp. */
    private static final Set<String> sCamps = new TreeSet<>();
    /** Collector ids whose running campaign stopModuleCamp stopped (status STOP until started). */
    private static final Set<String> sStopped = new TreeSet<>();
    /** Collector id to the licence serial numbers that started it. */
    private static final Map<String, Set<String>> sLicenses = new TreeMap<>();
    private static final Map<String, String> sSystemData = new HashMap<>();

    private Engine() {
    }

    /** The last value given to doSetSystemDataNative for this hint, e.g. "QCC_STATUS". */
    public static synchronized String getSystemData(String pathHint) {
        return sSystemData.get(pathHint);
    }

    /* ---------------- libqcc ---------------- */

    public static synchronized int doInitEngineNative(boolean coopMode, String workingDir,
            String treeStorageId, String recoveryStorageId) {
        File file = new File(workingDir, treeStorageId);
        if (!file.isFile()) {
            Log.e(LOG_TAG, "tree file missing: " + file);
            return 5;
        }
        sTree.clear();
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    sTree.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "tree file unreadable: " + e);
            return 4;
        }
        sTreeFile = file;
        Log.i(LOG_TAG, "engine started with " + sTree.size() + " nodes from " + file);
        return 0;
    }

    public static synchronized void doExitEngineNative() {
        sTree.clear();
        sTreeFile = null;
    }

    public static synchronized String doMtreeGetNative(String uri) {
        return sTree.get(uri);
    }

    public static synchronized int doMtreeSetNative(String uri, String data, int format,
            boolean isTransaction) {
        sTree.put(uri, data);
        if (sTreeFile != null) {
            try (PrintWriter out = new PrintWriter(sTreeFile, "UTF-8")) {
                for (Map.Entry<String, String> node : sTree.entrySet()) {
                    out.println(node.getKey() + "=" + node.getValue());
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "tree file not written: " + e);
                return 1;
            }
        }
        return 0;
    }

    public static void doStartSessionNative(int sessionType, byte[] param) {
        sSessions.incrementAndGet();
        // The session runs on a thread the app starts; it reports from there, never from here.
        byte[] head = (sessionType + " ").getBytes(StandardCharsets.UTF_8);
        byte[] threadParam = Arrays.copyOf(head, head.length + param.length);
        System.arraycopy(param, 0, threadParam, head.length, param.length);
        DMEFacade.devCtl("THREAD", "create", threadParam);
    }

    public static synchronized void doPostEventNative(int evtCode, byte[] param) {
        Log.i(LOG_TAG, "event " + evtCode + ", sessions " + sSessions.get());
        if (evtCode == DMEConstants.IPTH_EVENT_TERMINATE && sSessions.get() > 0) {
            sTerminated = true;
        }
    }

    private static synchronized boolean isTerminated() {
        return sTerminated;
    }

    public static int doNumberOfSessionsNative() {
        return sSessions.get();
    }

    public static void doRunThreadNative(byte[] threadParam) {
        int sp = 0;
        while (threadParam[sp] != ' ') {
            sp++;
        }
        int sessionType = Integer.parseInt(new String(threadParam, 0, sp, StandardCharsets.UTF_8));
        byte[] param = Arrays.copyOfRange(threadParam, sp + 1, threadParam.length);

        DMEFacade.reportStatus(1, null);
        DMEFacade.reportStatus(101, null);
        int status;
        try {
            status = runSession(sessionType, param);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "session failed: " + e);
            status = 1;
        }
        Log.i(LOG_TAG, "session type " + sessionType + " ends with status " + status);
        DMEFacade.reportStatus(102, new byte[] {(byte) status, (byte) (status >> 8)});
        synchronized (Engine.class) {
            sTerminated = false;
            sSessions.decrementAndGet();
        }
        DMEFacade.reportStatus(2, null);
    }

    /** Sends the device data to the server and applies its answer; returns the session status. */
    private static int runSession(int sessionType, byte[] param) {
        doMtreeSetNative(DEVID_NODE, devCtl("UUID", "", null), 4, false);

        StringBuilder body = new StringBuilder();
        body.append("SessionType ").append(sessionType).append('\n');
        body.append(DEVID_NODE).append(' ').append(doMtreeGetNative(DEVID_NODE)).append('\n');
        for (String prop : DEVICE_DATA) {
            body.append(prop).append(' ').append(devCtl(prop, "", null)).append('\n');
        }
        // The file requests the app queues as meta files, for the session types it serves them.
        if (sessionType == 9 || sessionType == 11) {
            devCtl("FILE_SCAN_NATIVE_DOWNLOAD", "", null);
        }
        if (sessionType == 9 || sessionType == 10 || sessionType == 12) {
            devCtl("FILE_SCAN_NATIVE_UPLOAD", "", null);
        }
        appendMetas(body, "down/meta");
        appendMetas(body, "up/meta");
        String paramText = new String(param, StandardCharsets.UTF_8);
        if (!paramText.equals("skip")) {
            for (String line : paramText.split("\n")) {
                body.append("Param ").append(line).append('\n');
            }
        }

        http("INITIALIZE", "");
        http("SETTIMEOUT", "30000 30000 30000");
        http("SETVERSION", "IPTH_HTTP_VERSION_11");
        http("SETREQUESTHEADER", "Content-Type text/plain");
        DMEFacade.devCtl("HTTP", "SETREQUESTBODY", body.toString().getBytes(StandardCharsets.UTF_8));
        DMEFacade.reportStatus(106, null);
        String sent = http("SENDREQUEST", String.valueOf(doMtreeGetNative(ADDR_NODE)));
        int status = sent.matches("\\d+") ? Integer.parseInt(sent) : 1;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (status == 0) {
            byte[] chunk;
            // Each reply is [status byte][body bytes]; null once the body is read.
            while ((chunk = DMEFacade.devCtl("HTTP", "GETRESPONSEBODY", "4096".getBytes())) != null
                    && chunk.length > 1 && chunk[0] == 0) {
                answer.write(chunk, 1, chunk.length - 1);
            }
        }
        http("TERMINATE", "");
        if (status != 0) {
            return status;
        }
        DMEFacade.reportStatus(107, null);

        for (String line : answer.toString(StandardCharsets.UTF_8).split("\n")) {
            if (isTerminated()) {
                break;
            }
            apply(line.trim());
        }
        return isTerminated() ? DMEConstants.IPTH_ERR_CANCEL : 0;
    }

    private static void appendMetas(StringBuilder body, String dir) {
        File[] metas = new File(doGetQdmaDropboxRootPathNative(), dir).listFiles();
        if (metas == null) {
            return;
        }
        Arrays.sort(metas);
        for (File meta : metas) {
            try {
                for (String line : Files.readAllLines(meta.toPath(), StandardCharsets.UTF_8)) {
                    body.append(dir).append('/').append(meta.getName()).append(' ').append(line)
                            .append('\n');
                }
            } catch (IOException e) {
                Log.w(LOG_TAG, "meta not read: " + meta);
            }
        }
    }

    private static void apply(String command) {
        if (command.isEmpty()) {
            return;
        }
        Log.i(LOG_TAG, "server command: " + command);
        String[] f = command.split(" ", 4);
        switch (f[0]) {
            case "Replace": {
                String[] r = command.split(" ", 3);
                String value = r.length > 2 ? r[2] : "";
                doMtreeSetNative(r[1], value, 4, false);
                if (r[1].equals(CHECKINFREQ_NODE)) {
                    devCtl("CHECKINFREQ", "Replace", value.getBytes(StandardCharsets.UTF_8));
                }
                break;
            }
            case "Exec":
                if (f[1].startsWith("./Qcc/File/")) {
                    DMEFacade.QDMAFileTransferer(f[1], f.length > 3 ? f[3] : "", f[2], null);
                } else {
                    Log.w(LOG_TAG, "Exec not supported: " + f[1]);
                }
                break;
            case "DevCtl":
                devCtl(f[1], f.length > 2 ? f[2] : "",
                        f.length > 3 ? f[3].getBytes(StandardCharsets.UTF_8) : new byte[0]);
                break;
            default:
                Log.w(LOG_TAG, "unknown server command: " + command);
                break;
        }
    }

    private static String devCtl(String prop, String cmd, byte[] param) {
        byte[] reply = DMEFacade.devCtl(prop, cmd, param);
        return reply == null ? null : new String(reply, StandardCharsets.UTF_8);
    }

    private static String http(String cmd, String param) {
        return devCtl("HTTP", cmd, param.getBytes(StandardCharsets.UTF_8));
    }

    /* ---------------- vendor data ---------------- */

    public static synchronized String doGetVendorData(String param) {
        String[] p = param.split(";", 2);
        switch (p[0]) {
            case "collectorsState":
            case "collectors_list": {
                StringJoiner list = new StringJoiner("|");
                for (Map.Entry<String, String> node : sTree.entrySet()) {
                    String uri = node.getKey();
                    if (uri.startsWith(COLLECTORS_NODE) && uri.endsWith(DEFAULT_OPTIN)) {
                        String id = uri.substring(COLLECTORS_NODE.length(),
                                uri.length() - DEFAULT_OPTIN.length());
                        // status 1 (ACTIVE) while a camp runs for it, else 0 (NOT_RUNNING)
                        list.add("collectorId:" + id + ",defaultOptin:" + node.getValue()
                                + ",status:" + (isRunning(id) ? 1 : 0));
                    }
                }
                return list.length() == 0 ? null : list.toString();
            }
            case "LicenseSNList": {
                Set<String> serials = sLicenses.get(p[1]);
                return (serials == null || serials.isEmpty()) ? "empty" : String.join(";", serials);
            }
            case "statusCamp": {
                return p[1] + (sStopped.contains(p[1]) ? ":STOP"
                        : isRunning(p[1]) ? ":RUNNING" : ":NOT_EXIST");
            }
            default:
                return null;
        }
    }

    /** A camp runs for the collector when started by id or by a licence serial (statusCamp). */
    private static boolean isRunning(String id) {
        Set<String> serials = sLicenses.get(id);
        return sCamps.contains(id) || (serials != null && !serials.isEmpty());
    }

    public static synchronized int doSetVendorData(String param, String datastring) {
        switch (param) {
            case "cmdOptIn":
            case "startModuleCamp":
                sCamps.add(datastring);
                sStopped.remove(datastring);
                return 0;
            case "cmdOptout":
                sCamps.remove(datastring);
                sStopped.remove(datastring);
                return 0;
            case "stopModuleCamp":
                if (isRunning(datastring)) {
                    sStopped.add(datastring);
                }
                sCamps.remove(datastring);
                return 0;
            default:
                return 1;
        }
    }

    public static synchronized int doAuthStartCamp(String licenseSN, String enableList) {
        for (String id : enableList.split(",")) {
            sLicenses.computeIfAbsent(id, k -> new TreeSet<>()).add(licenseSN);
        }
        return 0;
    }

    public static synchronized int doAuthStopCamp(String licenseSN, String disabledList) {
        for (String id : disabledList.split(",")) {
            Set<String> serials = sLicenses.get(id);
            if (serials != null) {
                serials.remove(licenseSN);
            }
        }
        return 0;
    }

    /* ---------------- dropbox ---------------- */

    public static boolean doCheckQCCVendorHalNative() {
        return true;
    }

    public static int doUpdateVendorDropboxNative(String strDropboxName, boolean bIsEnabled) {
        return 0;
    }

    public static int doWriteDataToVendorDropboxNative(String absoluteFileName, byte[] databuffer,
            int buflength, boolean bUseFMQ) {
        return writeFile(absoluteFileName, databuffer, buflength) ? 0 : 1;
    }

    public static boolean doCreateDirPathToSystemDropboxNative(String absoluteFileDir) {
        return new File(absoluteFileDir).mkdirs();
    }

    /* ---------------- libqccfileservice ---------------- */

    public static String doGetQdmaDropboxRootPathNative() {
        File root = new File(System.getProperty("qdma.dropbox.root",
                new File(System.getProperty("java.io.tmpdir"), "qdma-dropbox").getPath()));
        root.mkdirs();
        return root.getAbsolutePath();
    }

    public static synchronized int doSetSystemDataNative(String pathHint, String accumulatedData) {
        sSystemData.put(pathHint, accumulatedData);
        return 0;
    }

    public static boolean doCreateFileToSystemDropboxNative(String path, byte[] data, int length) {
        return writeFile(path, data, length);
    }

    private static boolean writeFile(String path, byte[] data, int length) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (data != null) {
                out.write(data, 0, length);
            }
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "not written: " + path + ": " + e);
            return false;
        }
    }
}
