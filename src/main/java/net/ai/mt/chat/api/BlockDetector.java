/*
 * Decides whether a text looks like a provider refusal or a blocked answer by testing it against a
 * fixed list of regular expressions; the class keeps no state and cannot be instantiated, so
 * callers use only the static check.
 */
package net.ai.mt.chat.api;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 内容风控拦截检测。
 *
 * 供应商拒答特征：「抱歉，XXX 无法协助」「抱歉，XXX 不能回答/提供/满足」。
 */
public final class BlockDetector {

    /** 命中任意一条即视为拦截。 */
    private static final List<Pattern> BLOCKED_PATTERNS = Arrays.asList(
            // 「抱歉，xxx 无法/不能/不便 …（协助/回答/提供/满足…）」
            Pattern.compile("抱歉[，,].{0,12}(无法|不能|不便)(协助|回答|提供|满足|帮助|处理|完成|继续|支持)"),
            Pattern.compile("(我无法|我不能|不便|不会被允许)(协助|回答|提供|满足)"),
            // 「内容/回答/回复 已被/已 撤回/移除/拦截/屏蔽」
            Pattern.compile("(内容|回答|回复)已被?(撤回|移除|拦截|屏蔽)"),
            // 「违反…政策/规定/准则（10 字符内）」
            Pattern.compile("违反.{0,10}(政策|规定|准则)"),
            // 「抱歉，xxx 不能/无法 … 帮助/协助」
            Pattern.compile("抱歉[，,].{0,10}(不能|无法).{0,10}(帮助|协助)")
    );

    private BlockDetector() {
    }

    /** 判定文本是否包含供应商拒答/拦截特征。 */
    public static boolean detectBlocked(String errorText) {
        // Null, empty and whitespace-only text is never treated as blocked, before any pattern
        // runs.
        if (errorText == null || errorText.trim().isEmpty()) return false;
        for (Pattern p : BLOCKED_PATTERNS) {
            // find() matches anywhere in the text, so a refusal phrase inside longer output still
            // counts, and the first hit ends the scan.
            if (p.matcher(errorText).find()) return true;
        }
        return false;
    }
}
