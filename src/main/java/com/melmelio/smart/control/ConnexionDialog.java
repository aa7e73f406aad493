/*
 * Shows a full-width progress dialog with a message that can optionally be cancelled by touch. The
 * constructors only store the message and the cancel flag, and onCreate applies them to the views
 * it looks up, so setMessage works only after the dialog has been created.
 */
package com.melmelio.smart.control;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

public class ConnexionDialog extends Dialog {
    /**
     * Public and not final, so another layout can be assigned before a dialog is created; that
     * layout still needs the pop_message and tap_to_cancel_message views.
     */
    public static int LAYOUT_ID = R.layout.dialog_connexion_progress;
    boolean cancelOnTouchOutside;
    TextView popupMessageTextView;
    String popMessage;
    TextView tapToCancelTextView;

    /**
     * Leaves the message null and touch-cancel off, so the tap-to-cancel hint is hidden.
     */
    public ConnexionDialog(Context context) {
        super(context);
    }

    public ConnexionDialog(Context context, String message, boolean cancelOnTouch) {
        super(context);
        popMessage = message;
        cancelOnTouchOutside = cancelOnTouch;
    }

    public ConnexionDialog(Context context, String message, boolean cancelOnTouch, int dialogThemeId) {
        super(context, dialogThemeId);
        popMessage = message;
        cancelOnTouchOutside = cancelOnTouch;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Any touch, inside the dialog or outside it, cancels and dismisses the dialog when the
        // flag is set, and the event is still passed on.
        if (cancelOnTouchOutside) {
            cancel();
            dismiss();
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LAYOUT_ID);
        TextView messageView = (TextView) findViewById(R.id.pop_message);
        popupMessageTextView = messageView;
        messageView.setText(popMessage);
        TextView tapToCancelView = (TextView) findViewById(R.id.tap_to_cancel_message);
        tapToCancelTextView = tapToCancelView;
        if (!cancelOnTouchOutside) {
            tapToCancelView.setVisibility(View.GONE);
        }
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(attributes);
    }

    public void setMessage(String message) {
        popupMessageTextView.setText(message);
    }
}
