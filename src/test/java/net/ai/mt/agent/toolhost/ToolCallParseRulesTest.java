/*
 * Pins down which reply text HostToolCallParser.parse turns into tool-call JSON objects, and how
 * DsmlTranslator rewrites DSML invoke markup into that same JSON shape. The JSON-lines case feeds
 * one mixed reply and checks which calls survive and in what order. The DSML case checks marker
 * detection, parsing through the shared parser, and DsmlTranslator.translate on its own for a
 * no-parameter invoke, a cut-off invoke, and text with no markup.
 */
package net.ai.mt.agent.toolhost;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What HostToolCallParser and DsmlTranslator accept as a tool call. */
@RunWith(RobolectricTestRunner.class)
public class ToolCallParseRulesTest {

    @Test public void jsonLinesFencesAliasesAndDuplicates() {
        // The reply mixes prose, a well-formed call, a fenced call, a repeated get_time line, a
        // call whose args is a string, and a call written with name and arguments keys.
        List<JSONObject> c = HostToolCallParser.parse("先看看\n{\"tool\":\"terminal_exec\",\"desc\":\"列目录\",\"args\":{\"cmd\":\"ls\"}}\n"
                + "```\n{\"tool\":\"write_file\",\"args\":{}}\n```\n"
                + "{\"tool\":\"get_time\",\"args\":{}}\n{\"tool\":\"get_time\",\"args\":{}}\n"
                + "{\"tool\":\"read_file\",\"args\":\"x\"}\n{\"name\":\"read_file\",\"arguments\":{}}");
        // Two results means the fenced write_file, the second get_time and both read_file lines
        // yield no call.
        assertEquals(2, c.size());
        assertEquals("terminal_exec", c.get(0).optString("tool"));
        assertEquals("列目录", c.get(0).optString("desc"));
        // The cmd inside args comes back as a top-level command field, next to tool and desc.
        assertEquals("ls", c.get(0).optString("command"));
        assertEquals("get_time", c.get(1).optString("tool"));
    }

    @Test public void dsmlInvokesBecomeJsonCalls() throws Exception {
        String dsml = "好的\n<｜DSML｜function_calls>\n<｜DSML｜invoke name=\"write_file\">\n"
                + "<｜DSML｜parameter name=\"path\" string=\"true\">/workspace/a.txt</｜DSML｜parameter>\n"
                + "<｜DSML｜parameter name=\"content\" string=\"true\">第一行\n\"第二行\"</｜DSML｜parameter>\n"
                + "<｜DSML｜parameter name=\"desc\" string=\"true\">写文件</｜DSML｜parameter>\n"
                + "</｜DSML｜invoke>\n<| DSML |invoke name=\"fetch_http\">\n"
                + "<| DSML |parameter name=\"timeout\" string=\"false\">5</| DSML |parameter>\n"
                + "<| DSML |parameter name=\"body\" string=\"false\">{\"a\":[1,true]}</| DSML |parameter>\n"
                + "</| DSML |invoke>\n</｜DSML｜function_calls>";
        assertTrue(DsmlTranslator.hasDsml(dsml));
        // An invoke tag without the DSML marker is not detected.
        assertFalse(DsmlTranslator.hasDsml("<invoke name=\"x\">"));
        List<JSONObject> c = HostToolCallParser.parse(dsml);
        assertEquals(2, c.size());
        assertEquals("write_file", c.get(0).optString("tool"));
        assertEquals("写文件", c.get(0).optString("desc"));
        assertEquals("第一行\n\"第二行\"", c.get(0).optString("content"));
        // A parameter marked string="false" is read as JSON, so 5 becomes a number and body a
        // nested object. A parameter marked string="true" keeps its text verbatim, newline and
        // quotes included.
        assertEquals(5, c.get(1).get("timeout"));
        assertTrue(c.get(1).getJSONObject("body").getJSONArray("a").getBoolean(1));
        // a no-parameter invoke still gets an args object; a cut-off invoke is read best-effort
        assertEquals("{\"tool\":\"get_time\",\"desc\":\"\",\"args\":{}}",
                DsmlTranslator.translate("<｜DSML｜invoke name=\"get_time\">\n</｜DSML｜invoke>"));
        assertEquals("list_files", new JSONObject(DsmlTranslator.translate("<｜DSML｜invoke name=\"list_files\">\n"
                + "<｜DSML｜parameter name=\"path\" string=\"true\">/w</｜DSML｜parameter>")).optString("tool"));
        // Text with no invoke translates to the empty string rather than to a call.
        assertEquals("", DsmlTranslator.translate("no markup"));
        // DSML inside a code fence is an example, not a call
        assertTrue(HostToolCallParser.parse("```\n<｜DSML｜invoke name=\"get_time\">\n</｜DSML｜invoke>\n```").isEmpty());
    }
}
