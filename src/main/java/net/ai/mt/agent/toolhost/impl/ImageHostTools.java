/*
 * Three image tools that do no work of their own. Each checks for a host, then passes its own name
 * and the unchanged call object to host.imageTool. The returned string goes through fromHost, so
 * an "err:" reply becomes a failure. The tools differ only in name, parameter text and
 * modifiesState: the two that save files are blocked in PLAN mode, while rendering into the
 * conversation is not.
 */
package net.ai.mt.agent.toolhost.impl;

import net.ai.mt.agent.toolhost.api.HostTool;
import net.ai.mt.agent.toolhost.api.HostToolContext;
import net.ai.mt.agent.toolhost.api.HostToolRegistry;
import net.ai.mt.agent.toolhost.api.HostToolResult;

import org.json.JSONObject;

/**
 * 图像类宿主工具。**全部委托宿主**：本类只把调用转发给宿主 imageTool。
 * PLAN 模式下 draw/generate 写文件被拦，render 不动状态放行。
 */
public final class ImageHostTools {

    private ImageHostTools() {}

    public static void register(HostToolRegistry r) {
        r.register(new Render()).register(new Draw()).register(new Generate());
    }

    /** draw_pixel_art：像素图提示词 → PNG 保存到工作区。 */
    static final class Draw implements HostTool {
        public String name() { return "draw_pixel_art"; }
        public String description() { return "把像素图提示词绘制成 PNG 保存到工作区"; }
        public String params() { return "tex(必填,string,像素图矩阵文本), filename(可选,string)"; }
        public boolean modifiesState() { return true; }   // 写文件，PLAN 禁

        public HostToolResult execute(HostToolContext ctx, JSONObject a) {
            if (!ctx.hasHost()) return HostToolResult.fail("宿主不支持图像宿主工具");
            // The object passed on still carries tool=draw_pixel_art alongside tex and filename;
            // the host receives it exactly as the caller sent it.
            return HostToolResult.fromHost(ctx.host().imageTool("draw_pixel_art", a));
        }
    }

    /** generate_image：文生图并显示。 */
    static final class Generate implements HostTool {
        public String name() { return "generate_image"; }
        public String description() { return "文生图（免费扩散模型），保存到工作区并显示"; }
        public String params() {
            // These ranges and defaults are only text shown to the model; nothing in this class
            // checks or fills them in.
            return "prompt(必填,string,英文描述), width(可选,int,默认512,范围64-1024), "
                    + "height(可选,int,默认512,范围64-1024), seed(可选,int,默认-1), model(可选,string,默认flux)";
        }
        public boolean modifiesState() { return true; }   // 写文件，PLAN 禁

        public HostToolResult execute(HostToolContext ctx, JSONObject a) {
            if (!ctx.hasHost()) return HostToolResult.fail("宿主不支持图像宿主工具");
            return HostToolResult.fromHost(ctx.host().imageTool("generate_image", a));
        }
    }

    /** render_pixel_art：把像素图矩阵直接画在对话里。 */
    static final class Render implements HostTool {
        public String name() { return "render_pixel_art"; }
        public String description() { return "把像素图矩阵直接在对话里画出来"; }
        public String params() { return "tex(必填,string,像素图矩阵文本)"; }
        public boolean modifiesState() { return false; }   // 不动状态，PLAN 模式放行

        public HostToolResult execute(HostToolContext ctx, JSONObject a) {
            // Render needs a host just as the writers do, and it fails the same way without one,
            // even though PLAN mode allows it.
            if (!ctx.hasHost()) return HostToolResult.fail("宿主不支持图像宿主工具");
            return HostToolResult.fromHost(ctx.host().imageTool("render_pixel_art", a));
        }
    }
}
