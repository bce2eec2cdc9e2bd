/*
 * Writes JSON policy files into client 102's download folder. It checks what UploaderPolicyParser
 * returns for one client and what UploaderPolicy derives from the same file: which data types are
 * kept, which values are replaced by defaults or reset, which unknown elements are skipped, and
 * the built-in policies used when the file does not parse. writePolicy creates the folder first,
 * since Files.write does not create parent directories.
 */
package com.qualcomm.qti.qdma.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.dropbox.Dropbox;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The upload policy file (down/102/uploadPolicy.cfg) and its defaults. */
public class UploaderPolicyTest extends AppTestBase {

    @Test
    public void parsingKeepsDefaultsAndReadsOnlyTheClientsOwnTypes() throws Exception {
        writePolicy("{\"policy\":["
                + "{\"dataType\":[{\"collectorId\":\"9\"}],\"clientId\":\"301\"},"
                + "{\"clientId\":\"301\",\"quotaSize\":\"10\",\"dataType\":["
                + "{\"name\":\"A\",\"collectorId\":\"5\",\"rateLimit\":\"0\",\"expiration\":\"0\","
                + "\"minConnGrant\":\"5\",\"privacyGrant\":\"1\",\"connTimer\":\"60\"},"
                + "{\"collectorId\":\"-6\",\"rateLimit\":\"2\",\"expiration\":\"30\",\"minConnGrant\":\"1\"}]},"
                + "{\"clientId\":\"0\"},{\"clientId\":\"302\",\"dataType\":[{\"collectorId\":\"7\"}]}]}");

        // Both returned types come from the second 301 element. The first 301 element's collector
        // 9 and the 302 element are not in the result.
        List<UploaderPolicyParserData> policies =
                new UploaderPolicyParser().parse(new FileInputStream(policyFile()), "301");
        assertEquals(2, policies.size());
        UploaderPolicyParserData zeros = policies.get(0);
        // For the collector 5 type, rateLimit 0 comes back as 14, expiration 0 as 604800 and
        // minConnGrant 5 as 0, while privacyGrant 1 and connTimer 60 are kept.
        assertEquals(Arrays.asList(5, 14, 604800L, 0, 1, 60), Arrays.asList(zeros.getCollectorId(),
                zeros.getRateLimit(), zeros.getExpiration(), zeros.getMinConnetionGrant(),
                zeros.getPrivacyGrant(), zeros.getConntecionTimer()));
        UploaderPolicyParserData bad = policies.get(1);
        // The negative collectorId -6 becomes 0 and the given rateLimit, expiration and
        // minConnGrant are kept. The absent privacyGrant and connTimer read 0.
        assertEquals(Arrays.asList(0, 2, 30L, 1, 0, 0), Arrays.asList(bad.getCollectorId(),
                bad.getRateLimit(), bad.getExpiration(), bad.getMinConnetionGrant(),
                bad.getPrivacyGrant(), bad.getConntecionTimer()));

        // One id is listed per policy element, duplicates kept, leaving out the element whose
        // clientId is 0. Client 302 has no quotaSize, so it gets 3200 × 1024 = 3,276,800.
        assertEquals(Arrays.asList("301", "301", "302"), UploaderPolicy.getmInstance().activeClientIDs());
        assertEquals(10L, UploaderPolicy.getmInstance().getQuotaSize("301"));
        assertEquals(3200 * 1024L, UploaderPolicy.getmInstance().getQuotaSize("302"));
    }

    /** An element that is no object and a key it does not know are passed over. */
    @Test
    public void elementsItDoesNotKnowAreSkipped() throws Exception {
        writePolicy("{\"policy\":[7,{\"clientId\":\"301\",\"dataType\":"
                + "[{\"collectorId\":\"5\",\"future\":\"x\",\"rateLimit\":\"3\"}]}]}");
        // Running the parse on its own thread lets parse.get give up after ten seconds with a
        // TimeoutException instead of blocking the test forever.
        FutureTask<List<UploaderPolicyParserData>> parse = new FutureTask<>(
                () -> new UploaderPolicyParser().parse(new FileInputStream(policyFile()), "301"));
        Thread parser = new Thread(parse);
        parser.setDaemon(true); // a parse that never ends must not hold the run
        parser.start();
        UploaderPolicyParserData policy = parse.get(10, TimeUnit.SECONDS).get(0);
        assertEquals(Arrays.asList(5, 3), Arrays.asList(policy.getCollectorId(), policy.getRateLimit()));
    }

    @Test
    public void aPolicyThatDoesNotParseGivesTheBuiltInPolicies() throws Exception {
        // A boolean rateLimit where the other files give strings keeps this file from parsing, so
        // client 300 below comes from the built-in policies.
        writePolicy("{\"policy\":[{\"clientId\":\"300\",\"dataType\":[{\"rateLimit\":true}]}]}");
        UploaderPolicy policy = UploaderPolicy.getmInstance();
        List<String> haven = Collections.singletonList("300");
        File daily = Dropbox.getInstance().getClientUploadFile("300", "3.1700000000000.dat");
        daily.getParentFile().mkdirs();
        Files.write(Dropbox.getInstance().getClientUploadFile("300", "2.1700000000000.dat").toPath(), new byte[1]);

        assertEquals(haven, policy.activeClientIDs());
        // With only the collector 2 file present no session is available; writing the collector 3
        // file makes one available.
        assertFalse(policy.bCheckUploadSessAvail(app, UploaderService.RATE_LIMIT_2PER_1DAY, haven));
        Files.write(daily.toPath(), new byte[1]);
        assertTrue(policy.bCheckUploadSessAvail(app, UploaderService.RATE_LIMIT_2PER_1DAY, haven));
    }

    private File policyFile() {
        return Dropbox.getInstance().getClientDownloadFile("102", "uploadPolicy.cfg");
    }

    private void writePolicy(String json) throws Exception {
        policyFile().getParentFile().mkdirs();
        Files.write(policyFile().toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
}
