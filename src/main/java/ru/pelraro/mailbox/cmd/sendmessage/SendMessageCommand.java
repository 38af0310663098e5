/*
 * Turns a SendMessageParams into one form POST to the mail service through a signed-in request,
 * and createRequest() builds the inner Request with the session token. Its onExecute() first
 * checks that every attachment is readable and returns ERROR without going on if one is not;
 * otherwise it defers to MailboxCommand. buildUri() picks the path, getPostParams() fills the
 * form, and onResponse() maps the JSON answer to OK with its "id".
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.data.cmd.server.SignedInCommand;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailboxCommand;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.SendMessageParams;

/**
 * Hands a queued message to the mail service: POST api/v1/messages/send, or api/v1/messages/draft
 * for a draft, with its addresses, subject, both bodies, the send time of a scheduled mail
 * (seconds, 0 for now), how it relates to another mail, and its files in base64. An attachment
 * that cannot be read gives ERROR and nothing is sent.
 */
public class SendMessageCommand extends SignedInCommand<SendMessageParams> {

    public SendMessageCommand(Context context, SendMessageParams params) {
        super(context, params.getLogin(), params);
    }

    @Override
    protected MailboxCommand<?> createRequest(String token) {
        return new Request(getContext(), getLogin(), token, getParams());
    }

    /**
     * Sizes the array from the file length up front. A single read() may return fewer bytes, so it
     * loops until the array is full, and reaching the end of the stream first throws IOException.
     */
    static byte[] read(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    throw new IOException("Short file " + file);
                }
                read += n;
            }
        }
        return data;
    }

    private static class Request extends MailboxCommand<SendMessageParams> {

        Request(Context context, String login, String token, SendMessageParams params) {
            super(context, login, token, params);
        }

        @Override
        protected Uri.Builder buildUri(Uri.Builder base) {
            // Only the DRAFT reason goes to the draft endpoint; every other reason is sent.
            boolean draft = getParams().getSendMessageReason() == SendMessageReason.DRAFT;
            return base.appendEncodedPath(draft ? "api/v1/messages/draft" : "api/v1/messages/send");
        }

        @Override
        protected Map<String, String> getPostParams() {
            SendMessageParams params = getParams();
            // LinkedHashMap keeps insertion order, so iterating the form gives the fields in the
            // order they are put here.
            Map<String, String> form = new LinkedHashMap<>();
            form.put("to", params.getTo());
            form.put("cc", params.getCc());
            form.put("bcc", params.getBcc());
            form.put("subject", params.getSubject());
            form.put("body_plain", params.getMessageBodyPlain());
            form.put("body_html", params.getMessageBodyHtml());
            form.put("send_date", String.valueOf(params.getSendDate()));
            form.put("type", String.valueOf(params.getSendMessageType()));
            form.put("reply_to_id", params.getSendingModeMessageId());
            List<MailAttacheEntry> attachments = params.getAttachments();
            // Attachments are flattened into indexed fields. For two files, attach_count is "2"
            // and the keys are attach_name_0 and attach_name_1, with matching attach_type_ and
            // attach_data_ keys.
            form.put("attach_count", String.valueOf(attachments.size()));
            for (int i = 0; i < attachments.size(); i++) {
                MailAttacheEntry attach = attachments.get(i);
                form.put("attach_name_" + i, attach.getFullName());
                form.put("attach_type_" + i, attach.getContentType());
                try {
                    // NO_WRAP keeps each file's base64 on one line with no breaks. Each file is
                    // read whole into memory before it is encoded.
                    form.put("attach_data_" + i, Base64.encodeToString(read(attach.getFile()), Base64.NO_WRAP));
                } catch (IOException e) {
                    // getPostParams cannot throw IOException, so a read that fails after the
                    // canRead check surfaces as IllegalStateException.
                    throw new IllegalStateException(e);
                }
            }
            return form;
        }

        @Override
        protected CommandStatus<?> onExecute(ru.pelraro.mailbox.cmd.ExecutorSelector selector) {
            // Runs before super.onExecute, so an unreadable attachment returns ERROR with an
            // IOException naming the file, and nothing of the request runs.
            for (MailAttacheEntry attach : getParams().getAttachments()) {
                if (!attach.getFile().canRead()) {
                    return new CommandStatus.ERROR<>(new IOException("Cannot read " + attach.getFullName()));
                }
            }
            return super.onExecute(selector);
        }

        @Override
        protected CommandStatus<?> onResponse(JSONObject answer) {
            return new CommandStatus.OK<>(answer.optString("id"));
        }
    }
}
