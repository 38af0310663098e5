package ru.pelraro.logic.pushfilters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;

/**
 * The push filter groups as read at one time; it travels to the push filter screen as an extra.
 */
public class FilterAccessor implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<PushGroupFilterEntity> groups;

    public FilterAccessor(List<PushGroupFilterEntity> groups) {
        this.groups = new ArrayList<>(groups);
    }

    public List<PushGroupFilterEntity> getGroups() {
        return groups;
    }

    /** Filtering is on while any group filters. */
    public boolean isEnabled() {
        for (PushGroupFilterEntity group : groups) {
            if (group.getState()) {
                return true;
            }
        }
        return false;
    }
}
