/*
 * Persists a bounded, duplicate-free list of webIds as a JSON array file under the chat data
 * directory. add and remove each do a full read-modify-write inside one task handed to
 * AtomicJsonWriter.submitTask, and end with writeAtomic. snapshot reads the file directly on the
 * caller's thread. A missing or unparsable file reads as an empty array, and failures inside the
 * tasks are swallowed.
 */
package net.ai.mt.chat.engine;

import android.content.Context;

import java.io.File;

import net.ai.mt.core.util.TextUtil;
import net.ai.mt.store.base.AtomicJsonWriter;
import net.ai.mt.store.base.DataDirs;

import org.json.JSONArray;

/**
 * 跨端同步删除队列：本端删除会话时把 webId 入队持久化（经 {@link AtomicJsonWriter} 串行原子写入）。
 */
public final class RemoteDeleteQueue {
    private static final String FILE_NAME = "pending_remote_deletes.json";
    /** 队列上限，超出时丢弃最早的项。 */
    private static final int MAX = 200;
    private RemoteDeleteQueue() {}

    private static File file(Context ctx){ return DataDirs.chatFile(ctx, FILE_NAME); }

    private static JSONArray read(Context ctx){
        try{ File f=file(ctx); if(!f.isFile()) return new JSONArray(); String s=TextUtil.readText(f); return new JSONArray(s);}
        catch(Throwable e){ return new JSONArray(); }
    }

    /** 当前队列快照。 */
    public static JSONArray snapshot(Context ctx){ return read(ctx); }

    /** 入队（已存在则忽略）；这里只过滤 null/空。 */
    public static void add(final Context ctx, final String webId){
        if(ctx==null||webId==null||webId.isEmpty()) return;
        AtomicJsonWriter.submitTask(new Runnable(){ public void run(){
            try{
                JSONArray arr=read(ctx);
                // If the id is already queued, the task returns before rewriting the file, so
                // duplicates are never stored.
                for(int i=0;i<arr.length();i++) if(webId.equals(arr.optString(i))) return;
                arr.put(webId);
                while(arr.length()>MAX) arr.remove(0);
                AtomicJsonWriter.writeAtomic(file(ctx), arr.toString());
            }catch(Throwable e){}
        }});
    }

    /** 从队列中移除指定项。 */
    public static void remove(final Context ctx, final String webId){
        if(ctx==null||webId==null||webId.isEmpty()) return;
        AtomicJsonWriter.submitTask(new Runnable(){ public void run(){
            try{
                JSONArray arr=read(ctx); JSONArray out=new JSONArray();
                // Every entry equal to webId is dropped. The file is rewritten even when nothing
                // matched.
                for(int i=0;i<arr.length();i++) if(!webId.equals(arr.optString(i))) out.put(arr.optString(i));
                AtomicJsonWriter.writeAtomic(file(ctx), out.toString());
            }catch(Throwable e){}
        }});
    }
}
