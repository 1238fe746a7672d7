/*
 * Runs the generate_image tool through HostToolExecutor against a local ImageServer, whose base
 * address is saved as the image API before each test. gen adds the tool name to the JSON and
 * returns the executor's two strings: a status of "1" or "0", and the output text. saved pulls the
 * file path out of the [IMG] markers and reads the file back as an image.
 */
package net.ai.mt.capability.toolhost;

import android.content.Context;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.ai.mt.agent.toolhost.HostToolExecutor;
import net.ai.mt.store.AgentStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fi.iki.elonen.NanoHTTPD;
import stubs.ImageServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GenerateImageTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ImageServer server;
    private HostToolExecutor exec;

    @Before public void setUp() throws Exception {
        // ImageIO is used without a display, so AWT runs headless.
        System.setProperty("java.awt.headless", "true");
        // Port 0 lets the system choose a free port.
        server = new ImageServer(0);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        AgentStore.Cfg cfg = AgentStore.loadCfg(ctx);
        cfg.imageApi = server.base();
        AgentStore.saveCfg(ctx, cfg);
        exec = new HostToolExecutor(ctx, new ToolHost(ctx, null), "AUTO");
    }

    @After public void tearDown() { server.stop(); }

    private String[] gen(String json) throws Exception {
        return exec.execute(new JSONObject(json).put("tool", "generate_image"));
    }

    private static BufferedImage saved(String out) throws Exception {
        Matcher m = Pattern.compile("\\[IMG\\](.+?)\\[/IMG\\]").matcher(out);
        assertTrue(out, m.find());
        File f = new File(m.group(1));
        // Saved images must sit in a folder named generated.
        assertTrue(f.getParentFile().getName().equals("generated"));
        return ImageIO.read(f);
    }

    @Test public void generateImageSavesTheServiceImage() throws Exception {
        String[] r = gen("{\"prompt\":\"a red fox in snow\",\"width\":320,\"height\":200,\"seed\":7}");
        // On failure, the assertion message shows the output text.
        assertEquals(r[1], "1", r[0]);
        BufferedImage img = saved(r[1]);
        assertEquals(320, img.getWidth());
        assertEquals(200, img.getHeight());
    }

    @Test public void sizeClampEmptyPromptAndServiceError() throws Exception {
        // Sizes are clamped to 64..1024 before they are asked for.
        BufferedImage img = saved(gen("{\"prompt\":\"tiny\",\"width\":10,\"height\":2000}")[1]);
        // A width of 10 is raised to the minimum 64, and a height of 2000 is lowered to the
        // maximum 1024.
        assertEquals(64, img.getWidth());
        assertEquals(1024, img.getHeight());
        // No prompt: refused without a request.
        String[] r = gen("{\"prompt\":\"  \"}");
        assertEquals("0", r[0]);
        assertTrue(r[1], r[1].contains("prompt 不能为空"));
        // A service answering with an error page is a failed download, not a saved image.
        AgentStore.Cfg cfg = AgentStore.loadCfg(ctx);
        // Pointing at the same server under a path it does not serve makes the download fail.
        cfg.imageApi = "http://127.0.0.1:" + server.getListeningPort() + "/nothing/";
        AgentStore.saveCfg(ctx, cfg);
        r = gen("{\"prompt\":\"fox\"}");
        assertEquals("0", r[0]);
        assertTrue(r[1], r[1].contains("图片下载失败"));
    }
}
