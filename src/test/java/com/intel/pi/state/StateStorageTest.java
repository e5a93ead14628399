/*
 * The rules of state storage: which rows are pending, how they are rebuilt, and which recent
 * states a pull hands out.
 */
package com.intel.pi.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.intel.context.state.BaseState;
import com.intel.context.state.BatteryState;
import com.intel.context.state.MusicState;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateStorageTest {

    @Test
    public void pendingStatesAreAllButTheNewestOfEachClassRebuilt() {
        RecentStatesMap recent = new RecentStatesMap();
        StateDAO dao = new StateDAO(RuntimeEnvironment.getApplication(), recent);
        dao.open();
        MusicState first = music("First Song");
        // A fixed timestamp, so the rebuilt state can be checked to carry it back.
        first.setTimestamp(1000);
        dao.storeState(first);
        dao.storeState(music("Second Song"));
        dao.storeState(music("Third Song"));
        dao.storeState(new BatteryState());

        // Three music rows are stored, and the newest one, Third Song, is not pending. That leaves
        // 2.
        List<BaseState> pending = dao.getPendingStates();
        assertEquals(2, pending.size());
        // Pending states come back newest first: Second Song, then First Song.
        assertEquals("Second Song", ((MusicState) pending.get(0)).getTitle());
        MusicState rebuilt = (MusicState) pending.get(1);
        assertEquals("First Song", rebuilt.getTitle());
        assertEquals(first.getmId(), rebuilt.getmId());
        assertEquals(1000, rebuilt.getTimestamp());
        // The argument caps the list, so only one of the two pending states is returned.
        assertEquals(1, dao.getPendingStates(1).size());
        // The battery state is not kept in the database, only among the recent states.
        assertEquals(3, dao.getStates(0).size());
        // One recent state per class, music and battery. The three songs share one entry.
        assertEquals(2, recent.getAllRecentStates().size());

        // Deleting the rebuilt state succeeds, which leaves Second Song as the only pending state.
        assertTrue(dao.deleteState(rebuilt));
        assertEquals(1, dao.getPendingStates().size());
        dao.close();
    }

    @Test
    public void pullsHandOutOnlyStatesChangedSinceTheLastPull() {
        RecentStatesMap recent = new RecentStatesMap();
        recent.saveRecentState("music", music("First Song"));
        BatteryState battery = new BatteryState();
        recent.saveRecentState("battery", battery);
        assertEquals(2, recent.pullDiffStates().size());

        // The same song again is no change. Only the battery state, whose level moves to 90,
        // differs from what was last pulled.
        recent.saveRecentState("music", music("First Song"));
        BatteryState charged = new BatteryState();
        charged.setLevel(90);
        recent.saveRecentState("battery", charged);
        // A pull returns only the changed state, and the next pull finds nothing new.
        assertEquals(List.of(charged), recent.pullDiffStates());
        assertTrue(recent.pullDiffStates().isEmpty());
    }

    private static MusicState music(String title) {
        MusicState state = new MusicState();
        state.setActivity("urn:activity:listening");
        state.setTitle(title);
        return state;
    }
}
