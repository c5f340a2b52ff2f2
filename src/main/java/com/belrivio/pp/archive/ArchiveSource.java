package com.belrivio.pp.archive;

import java.util.Locale;

/**
 * The catch-up (archive) settings of a channel: the catch-up type (e.g. "default", "append",
 * "shift", "flussonic"), the source template and the archive duration in days.
 */
public class ArchiveSource
{
    /**
     * Kept as given; build() returns the normalised copy that channels use.
     */
    private String type = null;

    public String source = null;

    /**
     * Archive duration in days.
     */
    public int duration = 0;

    public ArchiveSource(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    /**
     * Returns the catch-up a channel keeps: a copy with the type trimmed and in lower case.
     */
    public ArchiveSource build()
    {
        // Locale.US keeps the case mapping fixed on any device locale, so "SHIFT" still matches
        // "shift". A null type stays null.
        ArchiveSource archive = new ArchiveSource(type == null ? null : type.trim().toLowerCase(Locale.US));
        archive.source = source;
        archive.duration = duration;
        return archive;
    }
}
