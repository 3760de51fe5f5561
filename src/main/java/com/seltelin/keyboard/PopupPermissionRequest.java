/*
 * Runnable that requests the background pop-up permission through ClipBoardUtil, using
 * FloatKeyboard's shared context.
 */
package com.seltelin.keyboard;

class PopupPermissionRequest  implements Runnable{

    PopupPermissionRequest()
    {
        super();
    }

    @Override
    public void run() {
        ClipBoardUtil.requestBackgroundPopupPermission(FloatKeyboard.mContext);
    }
}
