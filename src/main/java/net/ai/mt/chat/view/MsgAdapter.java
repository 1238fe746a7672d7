/*
 * Feeds a RecyclerView from a Source that is asked again for its message list on every count and
 * every bind, so the list it returns must match what the RecyclerView was last notified of. Each
 * holder is a padded FrameLayout, and binding empties it and builds a new MsgBubbleView for the
 * message at that position, flagging whether it is the last one. A set of identity hash codes lets
 * the fade-in play only the first time a given message object is bound.
 */
package net.ai.mt.chat.view;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;

import net.ai.mt.model.AgentMsg;

/**
 * 消息列表适配器。
 *
 * 每条消息对应一个 ViewHolder，bind 时在 holder 的容器里重新构造该条消息的 MsgBubbleView。
 *
 * 数据源：Source 接口由 UI 层实现，返回最新 msg 列表、busy 状态和气泡宿主。
 */
public class MsgAdapter extends RecyclerView.Adapter<MsgAdapter.VH> {

    public interface Source {
        List<AgentMsg> msgs();
        MsgBubbleView.Host bubbleHost();
        boolean busy();
    }

    public class VH extends RecyclerView.ViewHolder {
        public FrameLayout container;
        public MsgBubbleView bubble;
        public VH(FrameLayout v) { super(v); container = v; }
    }

    private final Source src;

    public MsgAdapter(Source src) { this.src = src; }

    private static int dp(ViewGroup parent, float v) {
        // Converts dp to pixels, rounding to the nearest pixel: 6dp at density 2.75 gives 16.5 +
        // 0.5 = 17.
        return (int)(parent.getContext().getResources().getDisplayMetrics().density * v + 0.5f);
    }

    // 出现动画只对「新出现」的消息播放，重复 bind 同一条消息不再触发。
    private final HashSet<Integer> animated = new HashSet<>();

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int vt) {
        FrameLayout fl = new FrameLayout(parent.getContext());
        // 横向填满、纵向随内容，bubble view 挂载时再用 MATCH_PARENT 横向填
        fl.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        fl.setPadding(dp(parent, 12), dp(parent, 6), dp(parent, 12), dp(parent, 6));
        return new VH(fl);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        List<AgentMsg> msgs = src.msgs();
        // Skips a position that falls outside the list, which can happen when the list shrank
        // before the RecyclerView was told.
        if (position < 0 || position >= msgs.size()) return;
        // 移除旧 bubble（如果有），创建新的绑定
        holder.container.removeAllViews();
        AgentMsg m = msgs.get(position);
        MsgBubbleView bv = new MsgBubbleView(
                holder.container.getContext(), m, src.busy(),
                position == msgs.size() - 1,
                src.bubbleHost());
        holder.bubble = bv;

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.container.addView(bv, lp);

        // 首次出现动画（按消息对象 identity 追踪）
        int identity = System.identityHashCode(m);
        // HashSet.add returns false for an identity already seen, so a rebind of the same object
        // skips the animation. A message replaced by a new instance counts as new and slides up
        // 10dp while fading in over 180 ms.
        if (animated.add(identity)) {
            bv.setAlpha(0f);
            bv.setTranslationY(dp(holder.container, 10));
            bv.animate().alpha(1f).translationY(0f).setDuration(180).start();
        }
    }

    @Override
    public int getItemCount() { return src.msgs().size(); }
}
