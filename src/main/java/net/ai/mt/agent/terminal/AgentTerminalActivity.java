package net.ai.mt.agent.terminal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.ai.mt.core.AgentTheme;
import net.ai.mt.core.util.FontScaleUtil;
import net.ai.mt.store.AgentStore;

/**
 * 终端界面：顶部会话页签 + 输出预览区(可滚动) + 输入行(手机键盘) + 特殊键栏。
 * 支持多个独立会话（每个会话一个独立的 AlpineTerminal + 独立缓冲），
 * 一个常驻 AI 终端（term-ai）+ 用户新建的多个本地终端。
 */
public class AgentTerminalActivity extends Activity {

  public static final String AI_TERM = "term-ai";

  public static final class TermSession {
    public final String id;
    public String title;
    public final boolean isAi;
    public AlpineTerminal terminal;
    /** 会话输出缓冲。 */
    public final StringBuilder buffer = new StringBuilder();

    public TermSession(String id, String title, boolean isAi) {
      this.id = id;
      this.title = title;
      this.isAi = isAi;
    }
  }

  private final List<TermSession> sessions = new ArrayList<>();
  private String activeId = "";

  private android.widget.EditText inputField;
  private LinearLayout tabRow;
  private AgentTheme.ThemeData td;
  private int termFontSize = 13;
  private String termTheme = "Termius Dark";
  private int dp(float v) {
    return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
  }

  @Override
  protected void attachBaseContext(Context base) { super.attachBaseContext(FontScaleUtil.wrap(base)); }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String themeKey = "midnight";
    try { themeKey = AgentTheme.keyOf(AgentStore.loadCfg(this).theme); } catch (Throwable e) { /* keep default */ }
    td = AgentTheme.schemeOf(themeKey);

    // 常驻 AI 会话，id 固定为 AI_TERM
    TermSession ai = new TermSession(AI_TERM, "AI 终端", true);
    sessions.add(ai);
    activeId = ai.id;
    startSession(ai);

    buildUi();
  }

  private void buildUi() {
    int termBg = td.ext.codeBg;
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(termBg);

    // 标题栏
    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(dp(14), dp(10), dp(14), dp(10));
    TextView back = new TextView(this);
    back.setText("‹"); back.setTextSize(24); back.setTextColor(td.onSurface);
    back.setPadding(0, 0, dp(14), 0);
    back.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) { finish(); } });
    bar.addView(back);
    TextView title = new TextView(this);
    title.setText("终端"); title.setTextSize(17); title.setTypeface(null, Typeface.BOLD); title.setTextColor(td.onSurface);
    bar.addView(title);
    android.widget.LinearLayout.LayoutParams lpSp = new android.widget.LinearLayout.LayoutParams(0, 1, 1f);
    android.view.View sp = new android.view.View(this); sp.setLayoutParams(lpSp); bar.addView(sp);
    TextView restartBtn = new TextView(this);
    restartBtn.setText("重启"); restartBtn.setTextSize(14); restartBtn.setTextColor(td.ext.info);
    restartBtn.setPadding(dp(12), dp(4), dp(12), dp(4));
    restartBtn.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) { restartActiveSession(); } });
    bar.addView(restartBtn);
    root.addView(bar);

    // 会话页签栏（横向滚动）
    HorizontalScrollView tabScroll = new HorizontalScrollView(this);
    tabScroll.setHorizontalScrollBarEnabled(false);
    tabRow = new LinearLayout(this);
    tabRow.setOrientation(LinearLayout.HORIZONTAL);
    tabRow.setPadding(dp(12), 0, dp(12), dp(6));
    tabScroll.addView(tabRow);
    root.addView(tabScroll);
    rebuildTabs();

    // 输出预览区（WebView 渲染，支持内联 Markdown、可滚动）
    outWeb = new WebView(this);
    outWeb.setBackgroundColor(termBg);
    WebSettings ws = outWeb.getSettings();
    ws.setJavaScriptEnabled(true);
    ws.setDefaultFontSize(termFontSize);
    outWeb.setLongClickable(true); // 长按输出区域自由选词复制
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
    root.addView(outWeb, lp);

    // 输入行（手机键盘输入）
    LinearLayout inputRow = new LinearLayout(this);
    inputRow.setOrientation(LinearLayout.HORIZONTAL);
    inputRow.setGravity(Gravity.CENTER_VERTICAL);
    inputRow.setBackgroundColor(td.background);
    inputRow.setPadding(dp(10), dp(8), dp(10), dp(8));
    promptView = new TextView(this);
    promptView.setText("… # ");
    promptView.setTypeface(Typeface.MONOSPACE);
    promptView.setTextSize(termFontSize);
    promptView.setTextColor(td.ext.success);
    inputRow.addView(promptView);
    inputField = new android.widget.EditText(this);
    inputField.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    inputField.setTextSize(termFontSize);
    inputField.setTextColor(td.onSurface);
    inputField.setHintTextColor(td.onSurfaceVariant);
    inputField.setBackgroundColor(Color.TRANSPARENT);
    inputField.setSingleLine(true);
    inputField.setFocusableInTouchMode(true);
    inputField.setTypeface(Typeface.MONOSPACE);
    android.widget.LinearLayout.LayoutParams ilp = new android.widget.LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    inputRow.addView(inputField, ilp);
    TextView enter = new TextView(this);
    enter.setText("⏎"); enter.setTextSize(20); enter.setTextColor(td.ext.info);
    enter.setPadding(dp(8), 0, 0, 0);
    enter.setOnClickListener(new android.view.View.OnClickListener() {
      public void onClick(android.view.View v) {
        String c = inputField.getText().toString().trim();
        if (!c.isEmpty()) { sendCmd(c); inputField.setText(""); }
        inputField.requestFocus();
      }
    });
    inputRow.addView(enter);
    root.addView(inputRow);

    // 特殊键栏（手机/平板通用）：ESC / TAB / 方向键 / Ctrl / | / - / / 等
    HorizontalScrollView keyScroll = new HorizontalScrollView(this);
    keyScroll.setHorizontalScrollBarEnabled(false);
    keyScroll.setBackgroundColor(td.surfaceContainerHigh);
    LinearLayout keyRow = new LinearLayout(this);
    keyRow.setOrientation(LinearLayout.HORIZONTAL);
    keyRow.setPadding(dp(12), dp(7), dp(12), dp(7));
    String[][] keys = new String[][] {
      {"ESC", "\u001b"}, {"TAB", "\t"}, {"CTRL", "\u0003"}, {"ALT", "\u001bx"},
      {"←", "\u001b[D"}, {"↑", "\u001b[A"}, {"↓", "\u001b[B"}, {"→", "\u001b[C"},
      {"C-", "\u0002"}, {"C+", "\u0006"}, {"|", "|"}, {"/", "/"}, {"-", "-"}, {"~", "~"}
    };
    for (String[] k : keys) {
      Button kb = new Button(this);
      kb.setText(k[0]); kb.setTextSize(12); kb.setTextColor(td.onSurface);
      kb.setBackgroundColor(td.surfaceContainer);
      kb.setMinWidth(0); kb.setMinimumWidth(0); kb.setPadding(dp(10), 0, dp(10), 0);
      LinearLayout.LayoutParams klp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      klp.rightMargin = dp(8);
      kb.setLayoutParams(klp);
      final String seq = k[1];
      kb.setFocusable(false); kb.setFocusableInTouchMode(false);
      kb.setOnClickListener(new android.view.View.OnClickListener() {
        public void onClick(android.view.View v) { sendRaw(seq); }
      });
      keyRow.addView(kb);
    }
    keyScroll.addView(keyRow);
    root.addView(keyScroll);

    setContentView(root);
    // 自动聚焦输入框
    if (inputField != null) {
      inputField.post(new Runnable() { public void run() { inputField.requestFocus(); } });
    }
    notifyOutput();
  }

  // ===================== 会话页签 =====================

  private void rebuildTabs() {
    if (tabRow == null) return;
    tabRow.removeAllViews();
    for (final TermSession s : sessions) {
      Button tab = new Button(this);
      tab.setText(s.title + (s.isAi ? "" : " ×"));
      tab.setTextSize(13);
      tab.setTextColor(s.id.equals(activeId) ? td.ext.info : td.onSurfaceVariant);
      tab.setBackgroundColor(s.id.equals(activeId) ? td.surfaceContainer : Color.TRANSPARENT);
      tab.setMinWidth(0); tab.setMinimumWidth(0);
      tab.setPadding(dp(12), dp(4), dp(12), dp(4));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      lp.rightMargin = dp(6);
      tab.setLayoutParams(lp);
      tab.setOnClickListener(new android.view.View.OnClickListener() {
        public void onClick(android.view.View v) {
          if (!s.id.equals(activeId)) { activeId = s.id; rebuildTabs(); notifyOutput(); }
        }
      });
      tab.setOnLongClickListener(new android.view.View.OnLongClickListener() {
        public boolean onLongClick(android.view.View v) { closeSession(s.id); return true; }
      });
      tab.setFocusable(false); tab.setFocusableInTouchMode(false);
      tabRow.addView(tab);
    }
    Button add = new Button(this);
    add.setText("+"); add.setTextSize(16); add.setTextColor(td.ext.info);
    add.setBackgroundColor(Color.TRANSPARENT);
    add.setMinWidth(0); add.setMinimumWidth(0); add.setPadding(dp(10), 0, dp(10), 0);
    add.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) { newSession(); } });
    add.setFocusable(false); add.setFocusableInTouchMode(false);
    tabRow.addView(add);
  }

  private TermSession active() {
    for (TermSession s : sessions) if (s.id.equals(activeId)) return s;
    return null;
  }

  // 底部输入行兼作提示符显示（user@host:cwd #）
  private TextView promptView;
  private static final String PS_MARK = "@@PS@@";

  /** 缩写长路径为 /a/.../b/c，避免提示符太长遮屏。 */
  private static String abbrevPrompt(String p) {
    if (p == null) return "";
    int c = p.indexOf(':');
    if (c < 0) return p;
    String lhs = p.substring(0, c + 1);
    String path = p.substring(c + 1).trim();
    if (path.length() <= 22) return lhs + path;
    String[] pts = path.split("/");
    if (pts.length <= 3) return lhs + path;
    StringBuilder abbrev = new StringBuilder(lhs);
    // 绝对路径时跳过开头空串：/a/.../b/c
    if (pts[0].length() == 0) { // path 以 / 开头
      abbrev.append("/").append(pts[1]); // 只显示第一非空段
    } else {
      abbrev.append(pts[0]);
    }
    abbrev.append("/.../");
    abbrev.append(pts[pts.length - 2]).append("/");
    abbrev.append(pts[pts.length - 1]);
    return abbrev.toString();
  }

  /** 让 shell 输出当前 user@host:cwd，用标记包围，便于从输出流解析。 */
  private void probePrompt(final TermSession s) {
    if (s == null || s.terminal == null) return;
    final AlpineTerminal t = s.terminal;
    new Thread(new Runnable() { public void run() {
      try { t.write("echo \"@@PS@@$(whoami)@$(hostname):$PWD@@PS@@\"\n"); } catch (Throwable ignored) { }
    }}).start();
  }

  /** 从会话缓冲里找 PS 标记，解析提示符写到 promptView，并从缓冲剔除标记。 */
  private void updatePromptFromBuffer(final TermSession s) {
    if (promptView == null) return;
    final String info;
    synchronized (s.buffer) {
      String content = s.buffer.toString();
      int end = content.lastIndexOf(PS_MARK);
      if (end < 0) return;
      int start = content.lastIndexOf(PS_MARK, end - 1);
      if (start < 0) return;
      // info="user@host:cwd"，包在两个标记之间
      info = content.substring(start + PS_MARK.length(), end);
      // 从缓冲区剔除两个标记，防堆积
      s.buffer.delete(start, end + PS_MARK.length());
    }
    if (info == null) return;
    String cleaned = info.replace("\r", "").replace("\n", "").trim();
    final String f = abbrevPrompt(cleaned);
    if (f.length() == 0) return;
    // 后台会话也要从缓冲剔除标记(防堆积)，但只有 active 显示
    if (!s.id.equals(activeId)) return;
    promptView.post(new Runnable() { public void run() {
      if (promptView != null) promptView.setText(f + " # ");
    }});
  }

  // ===================== 输出渲染（WebView / Markdown） =====================

  private WebView outWeb;
  private volatile boolean outRefreshScheduled = false;

  private void notifyOutput() {
    if (outRefreshScheduled) return;
    outRefreshScheduled = true;
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { public void run() {
      outRefreshScheduled = false;
      refreshOutput();
    }}, 80);
  }

  /** 重启当前会话。 */
  private void restartActiveSession() {
    TermSession s = active();
    if (s == null) return;
    restartSession(s);
  }

  /** 重启指定会话：停掉旧终端，清空缓冲后以同一会话重新启动。 */
  private void restartSession(final TermSession s) {
    if (s == null || s.terminal == null) return;
    try { s.terminal.stop(); } catch (Throwable ignored) { }
    synchronized (s.buffer) {
      s.buffer.setLength(0);
      s.buffer.append("Alpine Linux 终端已重启\n");
    }
    s.terminal = null;
    startSession(s);
    if (s.id.equals(activeId)) notifyOutput();
  }

  /** 把 active 会话缓冲用 WebView 渲染。 */
  private void refreshOutput() {
    TermSession s = active();
    if (outWeb == null) return;
    String raw;
    if (s == null) {
      raw = "（会话已关闭）";
    } else {
      synchronized (s.buffer) { raw = s.buffer.toString(); }
    }
    if (raw.isEmpty()) raw = "Alpine Linux 终端就绪\n输入命令后回车执行。";
    renderTermHtml(raw);
  }

  /** 按终端字号把缓冲构建成 HTML 并载入 WebView。 */
  private void renderTermHtml(String raw) {
    if (outWeb == null) return;
    // 终端风格：代码底色 + 等宽 + 自动换行
    StringBuilder h = new StringBuilder();
    h.append("<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">");
    h.append("<style>body{margin:0;padding:12px;background:").append(hex(td.ext.codeBg))
      .append(";color:").append(hex(td.onSurface)).append(";font-family:monospace;font-size:")
      .append(termFontSize).append("px;white-space:pre-wrap;word-break:break-all;-webkit-user-select:text;user-select:text;}")
      .append("::selection{background:#4A90E2;}")
      .append("</style>");
    h.append("</head><body>");
    // 逐行着色：错误行、成功行与提示符行(以 root@ 开头 或 以 $ /# 结尾)分别高亮
    String[] lines = raw.split("\n", -1);
    for (String ln : lines) {
      boolean isPrompt = (ln.startsWith("root@") || ln.endsWith("$ ") || ln.endsWith("# "));
      boolean isErr = (ln.contains("command not found") || ln.startsWith("bash:") || ln.contains("No such file"));
      boolean isOk = (ln.contains("SUCCESS") || ln.startsWith("✅"));
      int color = isErr ? td.error : (isOk || isPrompt ? td.ext.success : td.onSurface);
      h.append("<span style=\"color:").append(hex(color)).append("\">")
       .append(inlineMd(ln, td.ext.info, td.surfaceContainerHigh))
       .append("</span>\n");
    }
    h.append("</body></html>");
    outWeb.loadDataWithBaseURL(null, h.toString(), "text/html", "UTF-8", null);
    // 滚到底部
    outWeb.postDelayed(new Runnable() { public void run() {
      outWeb.evaluateJavascript("window.scrollTo(0,document.body.scrollHeight)", null);
    }}, 60);
  }

  /** 极简内联 Markdown → HTML：**bold** __bold__ *italic* _italic_ `code` ~~del~~ [txt](url)。 */
  private String inlineMd(String line, int linkColor, int codeBg) {
    if (line == null) return "";
    java.util.regex.Pattern p = java.util.regex.Pattern.compile(
      "(\\*\\*[^*]+\\*\\*|__[^_]+__|\\*[^*\\n]+\\*|_[^_\\n]+_|`[^`]+`|~~[^~]+~~|\\[[^\\]]+\\]\\([^)]+\\))");
    StringBuilder out = new StringBuilder();
    java.util.regex.Matcher m = p.matcher(line);
    int last = 0;
    while (m.find()) {
      if (m.start() > last) out.append(esc(line.substring(last, m.start())));
      String tok = m.group();
      if (tok.startsWith("**")) out.append("<b>").append(esc(tok.substring(2, tok.length() - 2))).append("</b>");
      else if (tok.startsWith("__")) out.append("<b>").append(esc(tok.substring(2, tok.length() - 2))).append("</b>");
      else if (tok.startsWith("~~")) out.append("<s>").append(esc(tok.substring(2, tok.length() - 2))).append("</s>");
      else if (tok.startsWith("`")) out.append("<code style=\"background:").append(hex(codeBg)).append("\">").append(esc(tok.substring(1, tok.length() - 1))).append("</code>");
      else if (tok.startsWith("*")) out.append("<i>").append(esc(tok.substring(1, tok.length() - 1))).append("</i>");
      else if (tok.startsWith("_")) out.append("<i>").append(esc(tok.substring(1, tok.length() - 1))).append("</i>");
      else if (tok.startsWith("[")) {
        int j = tok.indexOf(']');
        String t = tok.substring(1, j);
        out.append("<span style=\"color:").append(hex(linkColor)).append(";text-decoration:underline\">").append(esc(t)).append("</span>");
      } else out.append(esc(tok));
      last = m.end();
    }
    if (last < line.length()) out.append(esc(line.substring(last)));
    return out.toString();
  }

  private static String hex(int c) {
    return String.format("#%06X", 0xFFFFFF & c);
  }

  private static String esc(String s) {
    if (s == null) return "";
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private void startSession(final TermSession s) {
    if (s.terminal != null) return;
    s.terminal = new AlpineTerminal(this, new AlpineTerminal.Listener() {
      @Override public void onOutput(String text) {
        synchronized (s.buffer) {
          s.buffer.append(text);
          if (s.buffer.length() > 200_000) s.buffer.delete(0, s.buffer.length() - 150_000);
        }
        // 解析 PS 标记更新提示符
        updatePromptFromBuffer(s);
        if (s.id.equals(activeId)) notifyOutput();
      }
      @Override public void onClosed(int exitCode, String error) {
        synchronized (s.buffer) { s.buffer.append("\n[进程已退出 " + exitCode + "]"); }
        updatePromptFromBuffer(s);
        if (s.id.equals(activeId)) notifyOutput();
      }
    });
    new Thread(() -> {
      try { s.terminal.start(); } catch (Throwable t) {
        synchronized (s.buffer) { s.buffer.append("\n[启动失败: " + t.getMessage() + "]"); }
      }
      // 无论成功与否，先探测一次当前 cwd 提示符
      probePrompt(s);
      updatePromptFromBuffer(s);
      if (s.id.equals(activeId)) notifyOutput();
    }).start();
  }

  private void newSession() {
    String id = "term-" + String.valueOf(System.currentTimeMillis()).substring(7);
    int n = 1;
    for (TermSession s : sessions) if (!s.isAi) n++;
    TermSession s = new TermSession(id, "终端 " + n, false);
    sessions.add(s);
    activeId = id;
    startSession(s);
    rebuildTabs();
    notifyOutput();
  }

  private void closeSession(String id) {
    TermSession target = null;
    for (TermSession s : sessions) if (s.id.equals(id)) { target = s; break; }
    if (target == null || target.isAi) return; // AI 会话不可关
    if (target.terminal != null) {
      try { target.terminal.stop(); } catch (Throwable ignored) { }
    }
    sessions.remove(target);
    if (activeId.equals(id)) activeId = sessions.isEmpty() ? "" : sessions.get(0).id;
    rebuildTabs();
    notifyOutput();
  }

  // ===================== 控制键 / 写入 =====================

  /** 发送原始字节序列（控制键等不带 \n）。 */
  private void sendRaw(final String seq) {
    TermSession s = active();
    if (s == null || s.terminal == null) return;
    final AlpineTerminal t = s.terminal;
    new Thread(new Runnable() { public void run() {
      try { t.write(seq); } catch (Throwable ignored) { }
    }}).start();
  }

  /** 将命令写入当前会话，并跟一条提示符探测。 */
  private void sendCmd(final String cmd) {
    TermSession s = active();
    if (s == null || s.terminal == null) return;
    final AlpineTerminal t = s.terminal;
    new Thread(() -> {
      try { t.write(cmd + "\n"); 
        // 跟一条 echo 输出 user@host:cwd 让 onOutput 解析更新提示符
        t.write("echo \"@@PS@@$(whoami)@$(hostname):$PWD@@PS@@\"\n");
      } catch (Throwable e) {
        synchronized (s.buffer) { s.buffer.append("\n[写入失败: " + e.getMessage() + "]"); }
        notifyOutput();
      }
    }).start();
  }

  @Override protected void onResume() {
    super.onResume();
    FontScaleUtil.checkRecreate(this); // 字号偏好变化则重建
    if (inputField != null) inputField.post(new Runnable() { public void run() { inputField.requestFocus(); } });
  }

  @Override protected void onDestroy() {
    for (TermSession s : sessions) {
      try { s.terminal.stop(); } catch (Throwable ignored) { }
    }
    super.onDestroy();
  }
}
