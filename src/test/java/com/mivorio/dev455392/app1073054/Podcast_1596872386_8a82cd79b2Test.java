package com.mivorio.dev455392.app1073054;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Podcast_1596872386_8a82cd79b2Test {
    private PodcastPagesHost host;

    @BeforeClass
    public static void startServer() throws Exception {
        PodcastPagesHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PodcastPagesHost.stopServer();
    }

    @Before
    public void setUp() {
        host = new PodcastPagesHost();
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    private Podcast_1596872386_8a82cd79b2 open() {
        ActivityController<Podcast_1596872386_8a82cd79b2> c = Robolectric.buildActivity(Podcast_1596872386_8a82cd79b2.class).setup();
        host.pump();
        return c.get();
    }

    private RecyclerView list(Podcast_1596872386_8a82cd79b2 page) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private String rowTitle(RecyclerView list, int row) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void listsTheEpisodesOfTheFeed() {
        Podcast_1596872386_8a82cd79b2 page = open();
        RecyclerView list = list(page);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Sowing in spring", rowTitle(list, 0));
        assertEquals("Watering & mulching", rowTitle(list, 1));
        assertEquals("Bonus: the theme tune", rowTitle(list, 2));
    }
}
