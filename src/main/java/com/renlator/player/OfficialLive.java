/*
 * Holds a fixed catalog of live channels and exposes it in a second form that is built lazily.
 * LIST is filled once at class load with thirty L entries. Each entry gives a short key, a display
 * name, a channel id, a category label and a logo image address. The guide-channel list is not
 * built here: channels$delegate wraps StatelessJobs.officialLiveChannels, which runs only on the
 * first getChannels call, and every later call returns the value it produced. Static fields
 * initialise in source order, so LIST is already set when the lazy holder is created.
 */
package com.renlator.player;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;

public abstract class OfficialLive {
    /**
     * A raw List whose elements are all L, kept in declared order and grouped by category: six
     * Music entries, then sixteen News & Weather entries, then eight Docs & Learning entries.
     */
    public static final List LIST;
    /**
     * Holds the initializer until the first read. Kotlin's default lazy mode is synchronized, so
     * concurrent first reads still run it only once.
     */
    public static final Lazy channels$delegate;

    static {
        // listOf over an array gives a list of fixed size, and no code here adds or removes
        // entries. Every key is distinct, so a key matches at most one entry.
        LIST = CollectionsKt.listOf(new L[]{
                new L("lofigirl", "Lofi Girl", "UCSJ4gkVC6NrvII8umztf0Ow", "Music",
                        "https://yt3.googleusercontent.com/REcZL_LGu0DaDaC-G7VIbN0uE_5l-i_dw6ZvOETRnY3pRhUmfkOq6C1MLephPZkV4VSzQAhEi_4=s176-c-k-c0x00ffffff-no-rj"),
                new L("chillhop", "Chillhop Radio", "UCOxqgCwgOqC2lMqC5PYz_Dg", "Music",
                        "https://yt3.googleusercontent.com/5sz00tGeNdll17IqVECF7s7shUzz0nlirAK86WgY0yz7-4t2S51_XMvjM7HaJfdwNlM6rm_Hrg=s176-c-k-c0x00ffffff-no-rj"),
                new L("bootlegboy", "the bootleg boy Radio", "UC0fiLCwTmAukotCXYnqfj0A", "Music",
                        "https://yt3.googleusercontent.com/2Ffl_YYLewfDeWsDjRJevqcMJBZuZwg05Y_fChz_OU_OocbQbrUUNkzH_ySveha9a348j5RyFFE=s176-c-k-c0x00ffffff-no-rj"),
                new L("spinnin", "Spinnin' Records Radio", "UCpDJl2EmP7Oh90Vylx0dZtA", "Music",
                        "https://yt3.googleusercontent.com/ytc/AIdro_lAEdCN-f5liiRVIRudaJzXbIsroI3oe-4QoemUi6t8RqI=s176-c-k-c0x00ffffff-no-rj"),
                new L("cafemusic", "Cafe Music BGM", "UCJhjE7wbdYAae1G25m0tHAA", "Music",
                        "https://yt3.googleusercontent.com/ytc/AIdro_nrs6F_WGx11R1J9rjfsjgDnUJPb0F38JzM1g70q7JLCls=s176-c-k-c0x00ffffff-no-rj"),
                new L("nightride", "Nightride FM", "UCJ80_CMnIOrKtMyFbIFIQ7A", "Music",
                        "https://yt3.googleusercontent.com/U_bXLU8CTmYo3LHxZP00zxYnL5wE6socvOK4B5oOymD4r82a3Dyr09n21N0ZmCWBilmygCUpubU=s176-c-k-c0x00ffffff-no-rj"),
                new L("dwnews", "DW News", "UCknLrEdhRCp1aegoMqRaCZg", "News & Weather",
                        "https://yt3.googleusercontent.com/NSOdTQTWlqMy8O_j32dx-ftfTCHMOt04Hm7KZ4pfAK6-eQzQSZMWvvss90kG8KQfJ7iNP3phyA=s176-c-k-c0x00ffffff-no-rj"),
                new L("france24", "France 24 English", "UCQfwfsi5VrQ8yKZ-UWmAEFg", "News & Weather",
                        "https://yt3.googleusercontent.com/ytc/AIdro_n_QTJ5-GLGnftQFkb7Kp36W2eBH3H-7ZqTQxzFkkqGrIE=s176-c-k-c0x00ffffff-no-rj"),
                new L("aje", "Al Jazeera English", "UCNye-wNBqNL5ZzHSJj3l8Bg", "News & Weather",
                        "https://yt3.googleusercontent.com/XsTga3Nsfc1E6ZgC6HfHfzTG_3zhuZleOnsKxSK2aILMjwkkIm-0vdALFaU-yt0Lw07iLtbSifk=s176-c-k-c0x00ffffff-no-rj"),
                new L("bloomberg", "Bloomberg Television", "UCIALMKvObZNtJ6AmdCLP7Lg", "News & Weather",
                        "https://yt3.googleusercontent.com/4-w44catDebzaDSUWgereql0G5_z5o7VpJXuIYL_eZ3H1vXy0lTmrole9V500jTUXCnQPZ5CuKQ=s176-c-k-c0x00ffffff-no-rj"),
                new L("skynews", "Sky News", "UCoMdktPbSTixAyNGwb-UYkQ", "News & Weather",
                        "https://yt3.googleusercontent.com/dGnkztdrLtXRlzkdqReeL-NES2761xxmNVcJhGKqFpR0vQBoP9XaxnXF95FDpwrjyFr2iJvV8Es=s176-c-k-c0x00ffffff-no-rj"),
                new L("abcnewslive", "ABC News Live", "UCBi2mrWuNuyYy4gbM6fU18Q", "News & Weather",
                        "https://yt3.googleusercontent.com/GJ8V0NX6NddGh9bf4zED4tsjPjjBK2hdp5FWHMy09pV7sdSkkE3yEhCRSch4waEb9ZavyUrWfw=s176-c-k-c0x00ffffff-no-rj"),
                new L("cbsnews247", "CBS News 24/7", "UC8p1vwvWtl6T73JiExfWs1g", "News & Weather",
                        "https://yt3.googleusercontent.com/ytc/AIdro_niBFv49gSx4rr1afMZU_Pv7SeuPKO2SMHvv0Ar7OKxM4o=s176-c-k-c0x00ffffff-no-rj"),
                new L("nbcnewsnow", "NBC News NOW", "UCeY0bbntWzzVIaj2z3QigXg", "News & Weather",
                        "https://yt3.googleusercontent.com/PJj5jtuEOi5UmkFy4IBonj5WcabNcnJAIJe-jZMd1ArwIuVyQxFH_2zryBHwvfv6mJujwRpWDCM=s176-c-k-c0x00ffffff-no-rj"),
                new L("bbcnews", "BBC News", "UC16niRr50-MSBwiO3YDb3RA", "News & Weather",
                        "https://yt3.googleusercontent.com/v4JamQ9B-PUiJHjmZQs9UwTaoLQW8vijJMMpV5QvA2wHQ6iwWM8Q1s6O4jgTl0dtDigVWAi7SA=s176-c-k-c0x00ffffff-no-rj"),
                new L("cbcnews", "CBC News", "UCuFFtHWoLl5fauMMD5Ww2jA", "News & Weather",
                        "https://yt3.googleusercontent.com/9bJu0WRWPRgja30h3i5gh3Mg4T94dVfcm6L8SEhjkM3j-AwqFKQZp1JxLhXpSVYzQjJTOXiw2vM=s176-c-k-c0x00ffffff-no-rj"),
                new L("nhkworld", "NHK WORLD-JAPAN", "UCSPEjw8F2nQDtmUKPFNF7_A", "News & Weather",
                        "https://yt3.googleusercontent.com/ytc/AIdro_m9YDtPWqgZW91_-QTdsVWLbnR0ZQ1BaHX38ZcSRVGnfd0=s176-c-k-c0x00ffffff-no-rj"),
                new L("euronews", "euronews", "UCSrZ3UV4jOidv8ppoVuvW9Q", "News & Weather",
                        "https://yt3.googleusercontent.com/8MyE7rxMBfLZOpYkJVJFm1C8I9jxbceBbOJS9OhrepZMVGxGV-OEJU-UdLOew_qR_l-knETWeu4=s176-c-k-c0x00ffffff-no-rj"),
                new L("trtworld", "TRT World", "UC7fWeaHhqgM4Ry-RMpM2YYw", "News & Weather",
                        "https://yt3.googleusercontent.com/luLQWmGFG4iDC1U_2JlzZ1mquci_sUdfZfFl4eWgBkDpW6tvZT0MEA4c4JebJdi9hCo518q1=s176-c-k-c0x00ffffff-no-rj"),
                new L("scripps", "Scripps News", "UCTln5ss6h6L_xNfMeujfPbg", "News & Weather",
                        "https://yt3.googleusercontent.com/wg1BjOZhlFgcMUGA5L4GxXqWIIGiq0ApMXloy0GAiGpmuKb2qoZUfy0Ma7fZk-YyoGDn11963ug=s176-c-k-c0x00ffffff-no-rj"),
                new L("foxweather", "FOX Weather", "UC1FbPiXx59_ltnFVx7IxWow", "News & Weather",
                        "https://yt3.googleusercontent.com/FHKYcMhA4RzdNNTMU1Jxqi_UPWZns3f5rgVjHXHUi_STHQ-MuoGlGoHUccsVkFZnTbIBEX90=s176-c-k-c0x00ffffff-no-rj"),
                new L("reuters", "Reuters", "UChqUTb7kYRX8-EiaN3XFrSQ", "News & Weather",
                        "https://yt3.googleusercontent.com/bCcVVrrV0EhGFJKsSvmeZHA9Y-YzSL9Keqrrr0HWYUPQy3-mVUVNHMbjwt7IoVkpsHt4E6BZ3pM=s176-c-k-c0x00ffffff-no-rj"),
                new L("nasa", "NASA Live (ISS)", "UCLA_DiR1FfKNvjuUpBHmylQ", "Docs & Learning",
                        "https://yt3.googleusercontent.com/eIf5fNPcIcj9ig-wZBeq4stFy1lgjWTW1nLT5dYlFkHZprZ03QBiMcbpwNMB6XSBjrSFGtAGQg=s176-c-k-c0x00ffffff-no-rj"),
                new L("explorecams", "Explore Live Nature Cams", "UC-2KSeUU5SMCX6XLRD-AEvw", "Docs & Learning",
                        "https://yt3.googleusercontent.com/ytc/AIdro_njJhFIyFuOAL-5sOx1CRsBjTDVLm1nGPOxO6J5ADU-fSc=s176-c-k-c0x00ffffff-no-rj"),
                new L("wildearth", "WildEarth SafariLIVE", "UCV6HJBZD_hZcIX9JVJ3dCXQ", "Docs & Learning",
                        "https://yt3.googleusercontent.com/zb-6Z5GhUv-wAMcZy7Zb9GX2Gk64bpRSkT0ja8buO77MUXTfEn5csigISOuzhDq5UWUDdopJ_A=s176-c-k-c0x00ffffff-no-rj"),
                new L("natgeo", "National Geographic", "UCpVm7bg6pXKo1Pr6k5kxG9A", "Docs & Learning",
                        "https://yt3.googleusercontent.com/4o29ZduZnGmxuRtqNf50bJtzmUtWaeh4W4cYuEXvQBz887R75UMRboX4zbNe71EO4hGgwwnr=s176-c-k-c0x00ffffff-no-rj"),
                new L("discovery", "Discovery", "UCqOoboPm3uhY_YXhvhmL-WA", "Docs & Learning",
                        "https://yt3.googleusercontent.com/vKoRCXW-DXApKXgoss_Sy50WilIi5Dk5jMHWJzvW2AkP8s4zpxvslHuKmSrzrSVxdX9ll8nX=s176-c-k-c0x00ffffff-no-rj"),
                new L("animalplanet", "Animal Planet", "UCkEBDbzLyH-LbB2FgMoSMaQ", "Docs & Learning",
                        "https://yt3.googleusercontent.com/mgv0mC1bviOylGyuUOLveaJhWI1uGCaJ7gpLNAuIFtjcK_H13OsrKDIieTXYPnu7qpovt_peBA=s176-c-k-c0x00ffffff-no-rj"),
                new L("timeline", "Timeline World History", "UC88lvyJe7aHZmcvzvubDFRg", "Docs & Learning",
                        "https://yt3.googleusercontent.com/ytc/AIdro_ngqGmRD-_rfV3e6Qx71XqIo2RxPSfO7Z3cRMem4kkMCLg=s176-c-k-c0x00ffffff-no-rj"),
                new L("realstories", "Real Stories", "UCu4XcDBdnZkV6-5z2f16M0g", "Docs & Learning",
                        "https://yt3.googleusercontent.com/XVsObJGPeyedzNW9FNh5p1nbbxSVy9sjD5nrRnClicpVAAzIqWl0YaQY3QkIi32hOm3zccFXTQ=s176-c-k-c0x00ffffff-no-rj")});
        // Creating the Lazy does not run the initializer. If the initializer throws, the exception
        // comes out of getChannels rather than class loading, and the next call runs it again.
        channels$delegate = LazyKt.lazy(StatelessJobs.officialLiveChannels);
    }

    /**
     * The catalog as guide channels, made on the first call.
     */
    public static List<Channel> getChannels() {
        // The cast is unchecked: at run time only the list type is checked, and the elements are
        // taken to be Channel.
        return (List<Channel>) channels$delegate.getValue();
    }

    /**
     * A plain value holder. All five fields are final and set only by this constructor, which
     * stores its arguments as given with no checks, so null is accepted.
     */
    public static final class L {
        /**
         * A short id of lowercase letters and digits, distinct across LIST.
         */
        public final String key;
        public final String name;
        /**
         * The channel's identifier on the video platform, kept separate from both key and name.
         */
        public final String channelId;
        /**
         * A category label; entries that share a label sit next to each other in LIST.
         */
        public final String group;
        /**
         * The address of the channel's logo image, stored as a plain string.
         */
        public final String logo;

        public L(String key, String name, String channelId, String group, String logo) {
            this.key = key;
            this.name = name;
            this.channelId = channelId;
            this.group = group;
            this.logo = logo;
        }
    }
}
