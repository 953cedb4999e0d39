/*
 * Builds an AlertDialog from a params map and, when Invite is pressed, posts the invite as a form
 * to /invites through a signed request. setParams and setHandler must be called before show, since
 * show reads both. The inviting flag decides who sends the closing message: the dismiss listener
 * for a cancel or dismiss, or the server's answer after an invite, so the handler gets one what 2
 * for the closing.
 */
package net.talveren.asdk.api.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.Request;
import net.talveren.asdk.core.request.OnResponseCallback;

import org.apache.http.HeaderIterator;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Shows the invite's message and invitees; Invite sends it to the platform server. The handler
 * gets what 1 when the dialog shows and what 2 when it closes, with the server's reply as obj
 * after an invite and null otherwise.
 */
public class InviteDialog {

    private final Context context;
    private Map<String, Object> params;
    private Handler handler;
    private AlertDialog dialog;
    private boolean inviting;

    public InviteDialog(Context context) {
        this.context = context;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void show() {
        final List<NameValuePair> invite = new ArrayList<NameValuePair>();
        StringBuilder text = new StringBuilder();
        // body is optional and must be a String; it opens the dialog's text and is followed by a
        // line break.
        if (params.get("body") != null) {
            invite.add(new BasicNameValuePair("body", (String) params.get("body")));
            text.append(params.get("body")).append('\n');
        }
        // to_user_id must be a String array when present, and null entries are skipped: body Join
        // me with to_user_id [1002] gives the form body=Join+me&to_user_id=1002 and the text Join
        // me, a blank line, then 1002.
        String[] userIds = (String[]) params.get("to_user_id");
        for (int i = 0; userIds != null && i < userIds.length; i++) {
            if (userIds[i] != null) {
                invite.add(new BasicNameValuePair("to_user_id", userIds[i]));
                text.append('\n').append(userIds[i]);
            }
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle("Invite")
                .setMessage(text)
                .setPositiveButton("Invite", (d, which) -> send(invite))
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(d -> {
                    // The dialog dismisses itself only after the Invite click has run send, so
                    // inviting is already true here in that case and the server's answer sends the
                    // closing message instead.
                    if (!inviting) {
                        handler.obtainMessage(2).sendToTarget();
                    }
                })
                .create();
        // Set on the built dialog just before show, so the handler hears what 1 once the dialog is
        // on screen.
        dialog.setOnShowListener(d -> handler.obtainMessage(1).sendToTarget());
        dialog.show();
    }

    private void send(List<NameValuePair> invite) {
        inviting = true;
        // Success and failure both close with what 2, carrying the answer's body or the error text
        // as obj.
        new Request().oauth(GreePlatform.url("/invites"), "POST", new UrlEncodedFormEntity(invite, StandardCharsets.UTF_8), null, false,
                new OnResponseCallback<String>() {
                    @Override
                    public void onSuccess(int statusCode, HeaderIterator headers, String entity) {
                        handler.obtainMessage(2, entity).sendToTarget();
                    }

                    @Override
                    public void onFailure(int statusCode, HeaderIterator headers, String entity) {
                        handler.obtainMessage(2, entity).sendToTarget();
                    }
                });
    }

    public void dismiss() {
        // Does nothing before show; after show, the dismiss listener sends what 2 with a null obj
        // unless an invite was sent.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
