package com.belrivio.pp.epg;

import java.util.ArrayList;

/**
 * The EPG channel matched to a playlist channel: its tvg id and name (an epg_channel row) and its
 * programmes, ordered by start time.
 */
public class CatchupSettings
{
    public String tvgId = null;

    public String tvgName = null;

    /**
     * Never null; a channel without programmes has an empty list.
     */
    public ArrayList<EpgEntry> programmes = new ArrayList<EpgEntry>();
}
