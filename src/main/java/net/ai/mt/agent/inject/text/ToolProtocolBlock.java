package net.ai.mt.agent.inject.text;

import net.ai.mt.agent.inject.InjectAssembler;
import net.ai.mt.agent.inject.InjectBlock;
import net.ai.mt.agent.inject.InjectContext;
import net.ai.mt.agent.inject.InjectScope;

/** 宿主工具协议注入：调用格式（HostToolCallParser 可读的 JSON 行）+ 首轮工具清单。
 *  只在 ONCE_IN_STANDARD 输出一次；清单由 localHint 给出。 */
public final class ToolProtocolBlock implements InjectBlock {

    @Override public String id() { return "tool_protocol"; }

    @Override public InjectScope scope() { return InjectScope.ONCE_IN_STANDARD; }

    @Override public String render(InjectContext env) {
        StringBuilder sb = new StringBuilder("## 宿主工具协议（Tools）\n");
        sb.append("用途：宿主 App 在手机上（安卓 + Alpine proot，工作区 /workspace）替你真实执行下列宿主工具；执行结果在下一轮以 <tool_results> … </tool_results> 回传，每条为「【工具名】成功/失败」加输出。\n");
        sb.append("规则：\n");
        sb.append("1. 调用格式：一行一个 JSON 对象 {\"tool\":\"工具名\",\"desc\":\"一句话说明（中文，不超过30字）\",\"args\":{...}}；首字符必须是 {，tool 与清单逐字一致，args 必须是对象，无参数写 {}。\n");
        sb.append("2. 可一次输出多行调用，按顺序依次执行；完全相同的调用只执行一次。\n");
        sb.append("3. 不要把调用放进 ``` 代码块（代码块内的 JSON 只当示例，不会执行）；不要用 XML/尖括号/DSML 标签。\n");
        sb.append("4. 转义：字符串内 \\\" 表示引号，\\\\ 表示反斜杠，\\n 表示换行；禁止裸换行、中文引号、尾逗号。\n");
        sb.append("5. args 只用清单列出的参数名。输出调用后即停止，等待结果；任务完成时用普通文本作最终答复，不再输出 JSON。\n");
        sb.append("6. 输出中的 [IMG]路径[/IMG]、[FILE]{…}[/FILE]、[PIXEL_ART]…[/PIXEL_ART] 会被界面渲染。\n");
        if ("PLAN".equals(env.chatMode)) {
            sb.append("7. 当前为 PLAN 模式：修改类宿主工具会被拒绝；用 plan_mode 提交计划，等待用户批准。\n");
        }
        sb.append("例如：{\"tool\": \"get_time\", \"desc\": \"获取当前时间\", \"args\": {}}");
        return sb.toString();
    }

    /** 首轮清单（续跑轮“参数以首轮清单为准”所指）。 */
    @Override public String localHint(InjectContext env) {
        String cat = InjectAssembler.toolsCatalog();
        if (cat == null || cat.trim().isEmpty()) return null;
        return "### 宿主工具清单（名称 | 参数）\n" + cat;
    }
}
