/*
 * Checks that chat events and calls play the right raw sound resources. It records every media
 * player the app creates and reads back the resource id of each player that left the IDLE state.
 * setUp starts the server and hooks the creation listener before any sound can play. It then
 * registers two users, logs Ada in and waits for the IM connection so that pushed events reach
 * her. Each test triggers events through the HTTP helper, a peer IM client or SoundPlayer
 * directly, then compares the ordered list that played() returns.
 */
package com.selsatec.chat.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaPlayer;
import com.evaserver.chat.im.dto.MsgBody4Group;
import com.google.gson.Gson;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import monitor.NetworkMonitor;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import support.Host;
import support.ImPeer;

@RunWith(RobolectricTestRunner.class)
public class SoundsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in creation order, so played() keeps the order in which the
     * sounds were created. JUnit builds a new test instance for each test method, so each test
     * starts with an empty list.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private String ada;
    private String bob;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Set before the login so that sounds from the first pushed events are already captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ada = Host.register("ada@example.com", "Ada", "secret1");
        bob = Host.register("bob@example.com", "Bob", "secret1");
        Host.logIn("ada@example.com", "secret1");
        Host.waitUntil("the IM login", () -> NetworkMonitor.getInstance().isConnected());
    }

    /**
     * Players still in IDLE never got a source, so they are skipped. For example, three players
     * given a sound plus one idle player yield a list of three resource ids.
     */
    private List<Integer> played() {
        return players.stream().filter(p -> p.getState() != ShadowMediaPlayer.State.IDLE)
                .map(ShadowMediaPlayer::getSourceResId).collect(Collectors.toList());
    }

    @Test
    public void eachEventPlaysItsSound() throws Exception {
        String cyd = Host.register("cyd@example.com", "Cyd", "secret1");
        assertTrue(HttpRestHelper.submitAddFriendRequest(ada, bob).isSuccess());
        assertTrue(HttpRestHelper.submitAddFriendRequest(ada, cyd).isSuccess());
        assertTrue(HttpRestHelper.submitProcessFriendRequest(bob, ada, true).isSuccess());
        // Waiting for each count before triggering the next event keeps the final order fixed: new
        // friend, then prompt, then message.
        Host.waitUntil("the new friend's sound", () -> played().size() == 1);
        // Cyd refuses Ada's request, and this is expected to play the prompt sound, which ends up
        // second in the list.
        assertTrue(HttpRestHelper.submitProcessFriendRequest(cyd, ada, false).isSuccess());
        Host.waitUntil("the refusal's sound", () -> played().size() == 2);
        // try-with-resources closes Bob's IM client once his message has produced Ada's sound.
        try (ImPeer bobsPhone = new ImPeer(bob, "secret1")) {
            MsgBody4Group hello = MsgBody4Group.constructGroupChatMsgBody(0, bob, "Bob", "-1", "hello all", null, null);
            // Bob sends the group-chat body to Ada as JSON. The call also takes the number 45 and
            // the id "w1".
            bobsPhone.send(ada, 45, new Gson().toJson(hello), "w1");
            Host.waitUntil("the message sound", () -> played().size() == 3);
        }

        assertEquals(Arrays.asList(R.raw.audio_new_friend_add_sucess, R.raw.audio_prompt, R.raw.audio_msg), played());
    }

    @Test
    public void callsRingInALoopUntilStopped() {
        // When the message tone is enabled, both call sounds return their players. With the tone
        // off, they return null, as the last test shows.
        MediaPlayer incoming = SoundPlayer.playCallingSound(app, "400002");
        MediaPlayer outgoing = SoundPlayer.playCallingSound2(app, "400002");
        assertTrue(incoming.isPlaying() && incoming.isLooping());
        assertTrue(outgoing.isPlaying() && outgoing.isLooping());
        assertEquals(R.raw.audio_calling, ((ShadowMediaPlayer) Shadow.extract(incoming)).getSourceResId());
        assertEquals(R.raw.audio_calling2, ((ShadowMediaPlayer) Shadow.extract(outgoing)).getSourceResId());
        incoming.stop();
        SoundPlayer.playEndSound(app);
        // Index 2 because the incoming and outgoing ringtones were created first. The stopped
        // incoming player still counts, since STOPPED is not IDLE.
        assertEquals(R.raw.audio_playend, (int) played().get(2));
    }

    @Test
    public void withTheMessageToneOffNothingPlays() {
        // Turning the app's message-tone preference off mutes every SoundPlayer entry point used
        // here, including the call ringtones.
        PreferenceStore.setAppMessageToneEnabled(app, false);
        assertNull(SoundPlayer.playCallingSound(app, "400002"));
        assertNull(SoundPlayer.playCallingSound2(app, "400002"));
        SoundPlayer.playMsgSound(app);
        SoundPlayer.playNewFriendSound(app);
        SoundPlayer.playPromptSound(app);
        assertEquals(0, played().size());
    }
}
