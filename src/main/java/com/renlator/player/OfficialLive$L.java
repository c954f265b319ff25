package com.renlator.player;

/**
 * One catalog entry. All five fields are final and are set only in the constructor.
 */
public final class OfficialLive$L {
    public final String key;
    public final String name;
    public final String channelId;
    public final String group;
    public final String logo;

    public OfficialLive$L(String key, String name, String channelId, String group, String logo) {
        this.key = key;
        this.name = name;
        this.channelId = channelId;
        this.group = group;
        this.logo = logo;
    }
}
