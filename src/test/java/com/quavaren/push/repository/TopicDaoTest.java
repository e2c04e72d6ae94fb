/*
 * Checks how TopicDao handles pending subscription choices, using an in-memory Room database that
 * is built fresh for each test instance. Each test seeds topics with updateAll and records choices
 * with updatePendingTopics. It then reads the rows back through all(), which turns the LiveData
 * query into a plain list. The tests expect a pending choice to show in isSubscribed while the
 * confirmed state stays separate. A pending choice should survive a full topic replacement only
 * for topics that remain. It should clear either when updateSubscriptions confirms it or when
 * clearPendingSubscriptions runs.
 */
package com.quavaren.push.repository;

import static com.quavaren.PushApiMock.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.room.Room;

import com.quavaren.push.model.Subscription;
import com.quavaren.push.model.Topic;
import com.quavaren.push.model.TopicList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TopicDaoTest {

    /**
     * allowMainThreadQueries lets the synchronous DAO calls, such as getPendingCount, run on the
     * test thread, which Robolectric treats as the main thread.
     */
    private final TopicDao dao = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PushDatabase.class)
            .allowMainThreadQueries().build().topicDao();

    /**
     * Observes getAll until the observer has stored a non-null list, then removes the observer so
     * each call leaves none attached.
     */
    private List<Topic> all() {
        AtomicReference<List<Topic>> topics = new AtomicReference<>();
        LiveData<List<Topic>> liveData = dao.getAll();
        Observer<List<Topic>> observer = topics::set;
        liveData.observeForever(observer);
        waitFor(() -> topics.get() != null);
        liveData.removeObserver(observer);
        return topics.get();
    }

    @Test
    public void replacingAllKeepsPendingChoicesOfRemainingTopics() {
        dao.updateAll(new TopicList(Arrays.asList(new Topic(1, "A", false, null), new Topic(2, "B", false, null))));
        dao.updatePendingTopics(Arrays.asList(new Topic(1, "A", false, null).withSubscribed(true), new Topic(2, "B", false, null).withSubscribed(true)));
        // Topic 1 drops out and topic 3 is new, so only topic 2 can keep its pending true.
        dao.updateAll(new TopicList(Arrays.asList(new Topic(2, "B2", true, null), new Topic(3, "C", false, null))));
        List<Topic> topics = all();
        // Expects topic 2 to come before topic 3 in the list.
        assertEquals(2, topics.size());
        assertEquals("B2", topics.get(0).getDisplayName());
        assertEquals(Boolean.TRUE, topics.get(0).getPendingSubscribed());
        assertNull(topics.get(1).getPendingSubscribed());
        // A pending count of 1 shows that topic 1's choice was removed along with the topic.
        assertEquals(1, dao.getPendingCount());
    }

    @Test
    public void pendingChoiceShowsButKeepsConfirmedStateApartUntilConfirmed() {
        dao.updateAll(new TopicList(Collections.singletonList(new Topic(1, "A", false, null))));
        // Builds the pending choice from the stored row as read back, not from a fresh Topic.
        dao.updatePendingTopics(Collections.singletonList(all().get(0).withSubscribed(true)));
        Topic pending = all().get(0);
        // isSubscribed reflects the pending true, while isConfirmedSubscribed still holds the
        // seeded false.
        assertTrue(pending.isSubscribed());
        assertFalse(pending.isConfirmedSubscribed());

        // A confirmed subscription for topic 1 is expected to replace the pending value and leave
        // none counted.
        dao.updateSubscriptions(Collections.singletonList(new Subscription(1, true)));
        Topic confirmed = all().get(0);
        assertTrue(confirmed.isConfirmedSubscribed());
        assertNull(confirmed.getPendingSubscribed());
        assertEquals(0, dao.getPendingCount());
    }

    @Test
    public void clearingPendingFallsBackToConfirmedState() {
        dao.updateAll(new TopicList(Collections.singletonList(new Topic(1, "A", true, null))));
        dao.updatePendingTopics(Collections.singletonList(all().get(0).withSubscribed(false)));
        assertFalse(all().get(0).isSubscribed());
        // With the pending false removed, isSubscribed returns to the seeded confirmed true.
        dao.clearPendingSubscriptions();
        assertTrue(all().get(0).isSubscribed());
        assertEquals(0, dao.getPendingCount());
    }
}
