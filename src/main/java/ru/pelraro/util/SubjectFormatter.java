package ru.pelraro.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * The subject of a reply: "Re: " before the original subject, without piling up the "Re:" and
 * "Fwd:" prefixes the original already has; an empty subject becomes the empty-subject text.
 */
public class SubjectFormatter {
    private static final Pattern PREFIXES = Pattern.compile("^((re|fwd?|aw|wg)\\s*(\\[\\d+\\])?\\s*:\\s*)+", Pattern.CASE_INSENSITIVE);

    private final String subject;
    private String emptySubject = "";
    private String result;

    public SubjectFormatter(String subject) {
        this.subject = subject == null ? "" : subject.trim();
    }

    public SubjectFormatter setEmptySubject(String emptySubject) {
        this.emptySubject = emptySubject;
        return this;
    }

    public SubjectFormatter format() {
        String bare = PREFIXES.matcher(subject).replaceFirst("");
        result = "Re: " + (TextUtils.isEmpty(bare) ? emptySubject : bare);
        return this;
    }

    public String build() {
        return result != null ? result : subject;
    }
}
