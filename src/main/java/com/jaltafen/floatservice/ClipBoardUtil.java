package com.jaltafen.floatservice;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

/**
 * Reads or clears the device clipboard; both methods need a Context that can provide the clipboard
 * service.
 */
public class ClipBoardUtil {
    /**
     * 返回粘帖板的值
     */
    public static String paste(Context context) throws Exception {
        try{
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipboard != null) {
                // With no primary clip, an empty text clip is written as a probe. If there is
                // still no clip afterwards, clipboard access is treated as denied and an exception
                // is thrown.
                if(!clipboard.hasPrimaryClip()){
                    clipboard.setPrimaryClip(ClipData.newPlainText(null,""));
                    if(!clipboard.hasPrimaryClip()){
                        Log.e("no perssion","paste no perssion");
                        throw new Exception();
                    }
                }else{
                    if (clipboard.getPrimaryClip().getItemCount() > 0) {
                        CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
                        if (!TextUtils.isEmpty(text)) {
                            return text.toString();
                        }
                    }
                }
            }
            // Reached when there is no clipboard manager, the probe succeeded, the clip has no
            // items, or the first item has no text or an empty one.
            return "";
        }catch (Exception e){
            throw e;
        }
    }


    public static boolean clear(Context context) throws Exception {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip is replaced with an empty one instead of being removed, so the method
            // returns true whenever the call does not throw.
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
            return true;
    }

    /**
     * Starts the host app's launch activity from any context, as a new task, carrying what the
     * app is asked to do next.
     */
    public static void backApp(Context context, String event, int code, String msg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("event", event);
        intent.putExtra("code", code);
        intent.putExtra("msg", msg);
        context.startActivity(intent);
    }
}
