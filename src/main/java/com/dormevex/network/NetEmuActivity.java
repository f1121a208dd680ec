/*
 * Drives netplay on top of the base emulator activity. A menu choice starts NetworkConnect as
 * player 1 (the server) or player 2 (the client). Its result comes back as a handler message that
 * initialises EmuNetwork, and from then on each emulateFrame call trades keys or state with the
 * peer. Dialogs and toasts are driven by messages posted to mHandler, while the network waits run
 * inside emulateFrame. A reset, a state load, a cheat change, or a sync frequency change on the
 * server moves the link to STATE_SYNC_SERVER, so the game state is sent again before play resumes.
 */
package com.dormevex.network;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dormevex.common.EmuActivity;
import com.dormevex.common.EmuPreferences;
import com.dormevex.common.SaveFileName;
import com.dormevex.engine.EmuEngine;

import fr.gartavel.controlergamesset.R;

/**
 * Adds two-player netplay to the emulator. emulateFrame dispatches on EmuNetwork's state: paused,
 * running, server sending a sync, or client receiving one.
 */
public class NetEmuActivity extends EmuActivity {
    /**
     * Preference key for the frame sync frequency. DEF_SYNC_FREQ is the value used when none is
     * stored.
     */
    public static final int PREF_SYNC_FREQ = R.string.pref_key_network_sync_freq;
    public static final int DEF_SYNC_FREQ = 5;

    /**
     * Ids posted to mHandler and handled in onHandleMessage. Because they share one switch with
     * NetworkConnect's HANDLER_ID_CONNECT_* ids, the values must differ from those.
     */
    private static final int HANDLER_ID_NET_DISCONNECTED = 20200;
    private static final int HANDLER_ID_NET_START_SYNC = 20201;
    private static final int HANDLER_ID_NET_FINISH_SYNC = 20202;

    private NetworkConnect mNetworkConnect = null;
    private EmuNetwork mNetwork = null;
    private ProgressDialog mProgressDlg = null;
    /**
     * Set by shutdownNetwork so the sync and frame loops give up. Cleared when a connection starts
     * or succeeds. While it is set, error toasts show only their main text.
     */
    private boolean mNetStop = false;
    /**
     * Passed to EmuNetwork.init on connect and pushed to a live link by loadPreferences.
     */
    private int mNetSyncFreq = DEF_SYNC_FREQ;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.main_net, menu);

        MenuItem item = menu.findItem(R.id.menu_main_cheat);
        item.setVisible(mEnableCheat);

        // While linked, netplay, fast forward and the cheat item made visible just above are
        // hidden. Otherwise only the disconnect item is hidden.
        if (mNetwork.isConnected()) {
            menu.findItem(R.id.menu_main_netplay).setVisible(false);
            menu.findItem(R.id.menu_main_fastforward).setVisible(false);
            menu.findItem(R.id.menu_main_cheat).setVisible(false);
        } else {
            menu.findItem(R.id.menu_main_netdisconnect).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The base class handles its own items first. Only items it declines reach this switch,
        // and unknown ids give false.
        if (!super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.menu_main_netplay:
                    // Netplay is refused while any cheat code is enabled; see isEnableCheat.
                    if (isEnableCheat()) {
                        Toast.makeText(this, R.string.msg_net_error_cheat, Toast.LENGTH_SHORT).show();
                    } else {
                        showNetPlaySelectDlg();
                    }
                    break;
                case R.id.menu_main_netdisconnect:
                    shutdownNetwork();
                    break;
                default:
                    result = false;
                    break;
            }
        }
        return result;
    }

    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            // Player 1 is the server and starts by sending its state; the client starts paused and
            // waits for that sync.
            case NetworkConnect.HANDLER_ID_CONNECT_SUCCESS:
                mNetStop = false;
                // init takes both sockets and addresses from the finished handshake. On success,
                // speed is forced back to 1.0 so neither side runs fast.
                if (mNetwork.init(mNetworkConnect.isServer(), mNetworkConnect.getRecvSocket(),
                        mNetworkConnect.getSendSocket(), mNetworkConnect.getLocalAddress(),
                        mNetworkConnect.getRemoteAddress(), mNetworkConnect.getRemotePort(), mNetSyncFreq)) {
                    mFrameSkipHelper.setSpeed(1.0f);
                    mNetwork.setState(mNetworkConnect.isServer() ? EmuNetwork.STATE_SYNC_SERVER : EmuNetwork.STATE_PAUSE, false);
                } else {
                    showNetErrorToast(R.string.msg_net_connection_fail);
                    shutdownNetwork();
                }
                break;
            case NetworkConnect.HANDLER_ID_CONNECT_FAIL:
                // A failure caused by the user's cancel shows no toast, but the sockets are still
                // shut down.
                if (!mNetworkConnect.isCanceled()) {
                    Toast.makeText(this, R.string.msg_net_connection_fail, Toast.LENGTH_SHORT).show();
                }
                shutdownNetwork();
                break;
            case NetworkConnect.HANDLER_ID_CONNECT_ADDRESS_DETECT:
                // Rebuilds the text once NetworkConnect reports the local address, which the
                // message shows.
                mProgressDlg.setMessage(createConnectionMessage(mNetworkConnect.isServer()));
                break;
            case HANDLER_ID_NET_DISCONNECTED:
                showNetErrorToast(R.string.msg_net_disconnected);
                shutdownNetwork();
                break;
            case HANDLER_ID_NET_START_SYNC:
                // Pauses and shows the dialog. Both sync loops wait for this dialog to be showing
                // before they talk to the peer.
                pauseEmulation();
                mProgressDlg.setMessage(createSyncMessage());
                mProgressDlg.show();
                break;
            case HANDLER_ID_NET_FINISH_SYNC:
                mProgressDlg.dismiss();
                break;
            default:
                break;
        }
        // Every message, netplay ones included, is also passed on to the base class.
        super.onHandleMessage(msg);
    }

    @Override
    protected void createControls() {
        super.createControls();
        // NetworkConnect gets mHandler so it can report connection results back to
        // onHandleMessage.
        mNetworkConnect = new NetworkConnect(this, mHandler, "John SNES");
        mNetwork = new EmuNetwork(this, "John SNES");

        mProgressDlg = new ProgressDialog(this);
        // Back and outside taps do not dismiss the dialog. Its Cancel button tears the link down
        // through shutdownNetwork instead.
        mProgressDlg.setCancelable(false);
        mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        shutdownNetwork();
                    }
                }
        );
    }

    @Override
    protected void destroyControls() {
        super.destroyControls();
        mNetworkConnect = null;
        mNetwork = null;
    }

    @Override
    public void onDestroy() {
        // The network shuts down before the base class tears down.
        shutdownNetwork();
        super.onDestroy();
    }

    private void shutdownNetwork() {
        // Order matters here. mNetStop and the two stop calls end the loops first. sendBye checks
        // isConnected, so it must run before uninit. The sockets close last.
        mNetStop = true;
        mNetworkConnect.stop();
        mNetwork.stop();
        sendBye();
        mNetwork.uninit();
        mNetworkConnect.closeSocket();

        mProgressDlg.dismiss();
    }

    private void showNetPlaySelectDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_main_netplay);
        builder.setNegativeButton(R.string.button_cancel, null);
        // Item 0 is player 1, which becomes the server. Item 1 is player 2, the client.
        String title[] = new String[2];
        title[0] = getString(R.string.title_net_player1);
        title[1] = getString(R.string.title_net_player2);
        builder.setItems(title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                findRemoteDevice(which == 0);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private String createConnectionMessage(boolean bServer) {
        String format = getString(bServer ? R.string.msg_net_connect_player1
                : R.string.msg_net_connect_player2);
        return String.format(format,
                mNetworkConnect.getLocalAddress() == null ? "" : mNetworkConnect.getLocalAddress().getHostAddress());
    }

    private String createSyncMessage() {
        // The text says sending while this side is in STATE_SYNC_SERVER, and receiving in any
        // other state.
        String format = getString(mNetwork.getState() == EmuNetwork.STATE_SYNC_SERVER ? R.string.msg_net_send_data
                : R.string.msg_net_receive_data);
        return String.format(format, mNetwork.getLocalAddress().getHostAddress(),
                mNetwork.getRemoteAddress().getHostAddress());
    }

    private void findRemoteDevice(boolean bServer) {
        if (EmuEngine.isOpened()) {
            mNetStop = false;
            // The loaded ROM's CRC is handed to NetworkConnect. Nothing happens when no ROM is
            // open.
            int crc = EmuEngine.getROMCRC();
            mProgressDlg.setMessage(createConnectionMessage(bServer));
            if (bServer) {
                mProgressDlg.show();
                mNetworkConnect.startServer(crc);
            } else {
                mProgressDlg.show();
                mNetworkConnect.startClient(crc);
            }
        }
    }

    private void sendBye() {
        if (mNetwork.isConnected()) {
            pauseEmulation();
            // The goodbye goes out on its own thread, which keeps network I/O off the UI thread as
            // Android requires. join still makes the caller wait, though an interrupt ends the
            // wait early.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    mNetwork.sendBye();
                }
            });
            t.start();

            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
    }

    private void showNetErrorToast(int mainId) {
        int subId = 0;
        // A cancel shows no toast at all; an invalid command shares the I/O message. Other codes
        // get the main text only.
        switch (mNetwork.getLastError()) {
            case EmuNetwork.ERROR_CANCELED:
                return;
            case EmuNetwork.ERROR_INVALID_COMMAND:
            case EmuNetwork.ERROR_IOERROR:
                subId = R.string.msg_net_error_ioerror;
                break;
            case EmuNetwork.ERROR_DISCONNECTED:
                subId = R.string.msg_net_error_disconnected_by_peer;
                break;
            case EmuNetwork.ERROR_MISMATCH_VERSION:
                subId = R.string.msg_net_error_mismatch_version;
                break;
        }
        // After a user stop, or for an error with no detail, only the main text shows. For
        // example, ERROR_DISCONNECTED with msg_net_disconnected gives two lines: the main text and
        // the peer-disconnect detail.
        if (mNetStop || subId == 0) {
            Toast.makeText(this, mainId, Toast.LENGTH_SHORT).show();
        } else {
            String msg = getString(mainId) + "\n" + getString(subId);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Server side of a sync: wait for the dialog, agree with the client that it is in the client
     * sync state, save and send a fresh state file, then wait for the client to acknowledge. False
     * means the link must be dropped.
     */
    private boolean sendSyncData() {
        try {
            mHandler.sendEmptyMessage(HANDLER_ID_NET_START_SYNC);
            // Spins until the dialog is showing, the window has lost focus to it, and
            // isSyncedThreadState agrees. syncThreadState runs on every pass, and a stop request
            // aborts the wait.
            while (!mProgressDlg.isShowing() || hasWindowFocus() || !isSyncedThreadState()) {
                if (mNetStop) {
                    return false;
                }
                syncThreadState();
                Thread.yield();
            }

            boolean nextStep = true;
            while (nextStep) {
                syncThreadState();

                if (mNetStop) {
                    return false;
                }

                // Each pass announces this side's state and waits for the peer's answer.
                if (!mNetwork.sendNotifyState()) {
                    return false;
                }

                // Waits up to 15 seconds for a peer command.
                switch (mNetwork.receiveCommandBlocking(EmuNetwork.STATE_SYNC_SERVER, EmuNetwork.TIMEOUT_LONG)) {
                    case EmuNetwork.CMD_ID_ERROR:
                    case EmuNetwork.CMD_ID_BYE:
                        return false;
                    case EmuNetwork.CMD_ID_NOTIFYSTATE:
                        switch (mNetwork.getRemoteState()) {
                            case EmuNetwork.STATE_SYNC_SERVER:
                                // If both sides claim STATE_SYNC_SERVER, the non-server side gives
                                // way. It becomes the receiver and returns true, so its next frame
                                // runs receiveSyncData. The server keeps announcing until the peer
                                // reports STATE_SYNC_CLIENT.
                                if (!mNetwork.isServer()) {
                                    mNetwork.setState(EmuNetwork.STATE_SYNC_CLIENT, false);
                                    return true;
                                }
                                break;
                            case EmuNetwork.STATE_SYNC_CLIENT:
                                nextStep = false;
                                break;
                            default:
                                break;
                        }
                        break;
                }
            }

            // Cheats are reset, then the state is saved and reloaded at once. The local emulator
            // thus continues from the same saved state that is sent to the peer.
            resetCheat();
            mSaveAutoState = true;
            saveAutoState();
            loadAutoState();

            String path = SaveFileName.getAutoSaveStatePath(EmuEngine.getROMFullPath());
            if (!mNetwork.sendStateFile(path)) {
                return false;
            }

            // Moving to STATE_PAUSE ends the exchange on this side. The client's loop ends when
            // the peer reports PAUSE or RUN.
            if (!mNetwork.setState(EmuNetwork.STATE_PAUSE, true)) {
                return false;
            }

            // Waits for the client's state notice as its acknowledgement. Other command kinds are
            // ignored and the wait repeats.
            while (!mNetStop) {
                switch (mNetwork.receiveCommandBlocking(EmuNetwork.STATE_SYNC_SERVER, EmuNetwork.TIMEOUT_LONG)) {
                    case EmuNetwork.CMD_ID_ERROR:
                    case EmuNetwork.CMD_ID_BYE:
                        return false;
                    case EmuNetwork.CMD_ID_NOTIFYSTATE:
                        return true;
                }
            }
        } finally {
            // Runs on every exit, success, failure or exception, so the dialog is always
            // dismissed.
            mHandler.sendEmptyMessage(HANDLER_ID_NET_FINISH_SYNC);
        }
        // Reached only when mNetStop ends the acknowledgement wait.
        return false;
    }

    /**
     * Client side of a sync. After the same dialog wait, it reports its state once and then
     * applies each command the server sends: loading the received state file, or reloading cheats.
     * It finishes when the server reports PAUSE or RUN. False means the link must be dropped.
     */
    private boolean receiveSyncData() {
        try {
            mHandler.sendEmptyMessage(HANDLER_ID_NET_START_SYNC);
            // The same dialog and thread wait as in sendSyncData.
            while (!mProgressDlg.isShowing() || hasWindowFocus() || !isSyncedThreadState()) {
                if (mNetStop) {
                    return false;
                }
                syncThreadState();
                Thread.yield();
            }

            // One notice is enough, because the server keeps announcing until it sees
            // STATE_SYNC_CLIENT.
            if (!mNetwork.sendNotifyState()) {
                return false;
            }

            while (true) {
                syncThreadState();
                if (mNetStop) {
                    return false;
                }
                switch (mNetwork.receiveCommandBlocking(EmuNetwork.STATE_SYNC_CLIENT, EmuNetwork.TIMEOUT_LONG)) {
                    case EmuNetwork.CMD_ID_ERROR:
                    case EmuNetwork.CMD_ID_BYE:
                        return false;
                    case EmuNetwork.CMD_ID_LOADSTATE:
                        // If the received state fails to load, the sync ends with false.
                        if (!EmuEngine.loadState(mNetwork.getStatePath())) {
                            return false;
                        }
                        break;
                    case EmuNetwork.CMD_ID_LOADCHEAT:
                    case EmuNetwork.CMD_ID_ENABLE_CHEAT:
                    case EmuNetwork.CMD_ID_DISNABLE_CHEAT:
                        resetCheat();
                        break;
                    case EmuNetwork.CMD_ID_NOTIFYSTATE:
                        switch (mNetwork.getRemoteState()) {
                            case EmuNetwork.STATE_PAUSE:
                            case EmuNetwork.STATE_RUN:
                                // The client also moves to STATE_PAUSE, and that call's result
                                // becomes the sync result.
                                return mNetwork.setState(EmuNetwork.STATE_PAUSE, true);
                        }
                        break;
                }
            }
        } finally {
            mHandler.sendEmptyMessage(HANDLER_ID_NET_FINISH_SYNC);
        }
    }

    /**
     * Says goodbye and releases EmuNetwork first, then posts the message whose handler shows the
     * toast and runs shutdownNetwork. The yield gives other threads a turn.
     */
    private void postDisconnectMessage() {
        mNetwork.sendBye();
        mNetwork.uninit();

        mHandler.sendEmptyMessage(HANDLER_ID_NET_DISCONNECTED);
        Thread.yield();
    }

    private boolean emulateFrameNetPlaySyncServer() {
        if (!sendSyncData()) {
            postDisconnectMessage();
        }
        // The frame count restarts even after a failed sync. True keeps the frame loop going, and
        // the disconnect is left to the posted message.
        mNetwork.resetFrameCount();
        return true;
    }

    private boolean emulateFrameNetPlaySyncClient() {
        if (!receiveSyncData()) {
            postDisconnectMessage();
        }
        mNetwork.resetFrameCount();
        return true;
    }

    private boolean emulateFrameNetPlayPause() {
        // When syncThreadState returns true, the link state follows mPaused: PAUSE or RUN.
        // Otherwise the paused link polls for commands, redrawing the frame if the user has not
        // paused.
        if (syncThreadState()) {
            if (!mNetwork.setState(mPaused ? EmuNetwork.STATE_PAUSE : EmuNetwork.STATE_RUN, true)) {
                postDisconnectMessage();
            }
        } else {
            if (!mPaused) {
                mView.requestDrawFrame();
            }
            switch (mNetwork.receiveCommandInPause()) {
                case EmuNetwork.CMD_ID_BYE:
                case EmuNetwork.CMD_ID_ERROR:
                    postDisconnectMessage();
                    break;
                case EmuNetwork.CMD_ID_NOTIFYSTATE:
                    // A peer starting a sync makes this side the receiver on the next frame.
                    if (mNetwork.getRemoteState() == EmuNetwork.STATE_SYNC_SERVER) {
                        mNetwork.setState(EmuNetwork.STATE_SYNC_CLIENT, false);
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private boolean emulateFrameNetPlayRun() {
        boolean result = true;
        if (syncThreadState()) {
            if (!mNetwork.setState(mPaused ? EmuNetwork.STATE_PAUSE : EmuNetwork.STATE_RUN, true)) {
                postDisconnectMessage();
            }
        } else if (mPaused) {
            // User pause while the link is running: sleep 10 ms instead of emulating.
            mFrameSkipHelper.sleep(10);
        } else {
            // Keys from the view and the keypad are merged for syncFrame. doFrame then runs with
            // mNetwork.getKeyState(), not these local keys.
            int keyState = mView.getKeyState() | mKeyPad.getKeyState();
            if (syncFrame(keyState)) {
                mFrameSkipHelper.notifyStartFrame();
                int ret = doFrame(mNetwork.getKeyState());
                mFrameSkipHelper.notifyEndFrame(ret);
                mNetwork.incrementFrameCount();
                // A negative doFrame result is returned as false.
                result = ret >= 0;
            }
        }
        return result;
    }

    private boolean syncFrame(int keyState) {
        // While getSyncCount is non-zero, only the keyless sendFrameSync is sent and the frame
        // runs at once. A zero count sends this frame's keys and waits until the local and remote
        // frame counts match.
        if (mNetwork.getSyncCount() != 0) {
            if (mNetwork.sendFrameSync()) {
                return true;
            } else {
                postDisconnectMessage();
                return false;
            }
        }

        if (mNetwork.sendFrameSync(keyState)) {
            long stime = System.currentTimeMillis();
            while (mNetwork.getLocalFrameCount() != mNetwork.getRemoteFrameCount()) {
                if (!isSyncedThreadState() || mNetStop) {
                    return false;
                }

                // Only the server gives up, after TIMEOUT_SHORT, forcing a resync by switching to
                // STATE_SYNC_SERVER. The client keeps waiting.
                if (mNetwork.isServer() && System.currentTimeMillis() - stime > EmuNetwork.TIMEOUT_SHORT) {
                    mNetwork.setState(EmuNetwork.STATE_SYNC_SERVER, false);
                    return false;
                }

                switch (mNetwork.receiveCommandInRun()) {
                    case EmuNetwork.CMD_ID_ERROR:
                    case EmuNetwork.CMD_ID_BYE:
                        postDisconnectMessage();
                        return false;
                    case EmuNetwork.CMD_ID_NOTIFYSTATE:
                        if (mNetwork.getRemoteState() == EmuNetwork.STATE_SYNC_SERVER) {
                            mNetwork.setState(EmuNetwork.STATE_SYNC_CLIENT, false);
                        }
                        // Any state notice ends the wait without running the frame. The switch to
                        // client happens only when the peer is starting a sync.
                        return false;
                    case EmuNetwork.CMD_ID_TIMEOUT:
                        // A timeout resends this side's keys, which keeps the exchange going while
                        // frame counts differ.
                        if (!mNetwork.sendFrameSync(keyState)) {
                            postDisconnectMessage();
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
        // Reached when the first send of this frame's keys fails.
        postDisconnectMessage();

        return false;
    }

    @Override
    public void onEmuThreadStart() {
        super.onEmuThreadStart();
        if (mNetwork.isConnected()) {
            // When the emulation thread starts, the link announces PAUSE or RUN from mPaused.
            // Mid-sync it does not, because the sync loops own the state then.
            switch (mNetwork.getState()) {
                case EmuNetwork.STATE_SYNC_SERVER:
                case EmuNetwork.STATE_SYNC_CLIENT:
                    break;
                default:
                    if (!mNetwork.setState(mPaused ? EmuNetwork.STATE_PAUSE : EmuNetwork.STATE_RUN,
                            true)) {
                        postDisconnectMessage();
                    }
                    break;
            }
        }
    }

    @Override
    public boolean emulateFrame() {
        // If the link is connected but in none of the four states, the result stays false.
        boolean result = false;
        if (mNetwork.isConnected()) {
            switch (mNetwork.getState()) {
                case EmuNetwork.STATE_RUN:
                    result = emulateFrameNetPlayRun();
                    break;
                case EmuNetwork.STATE_PAUSE:
                    result = emulateFrameNetPlayPause();
                    break;
                case EmuNetwork.STATE_SYNC_SERVER:
                    result = emulateFrameNetPlaySyncServer();
                    break;
                case EmuNetwork.STATE_SYNC_CLIENT:
                    result = emulateFrameNetPlaySyncClient();
                    break;
            }
        } else {
            result = super.emulateFrame();
        }
        return result;
    }

    @Override
    protected void resetEmulation() {
        super.resetEmulation();
        if (mNetwork.isConnected()) {
            // A reset changes the game, so the state must be sent again. STATE_SYNC_SERVER makes
            // the next frame run sendSyncData.
            mNetwork.setState(EmuNetwork.STATE_SYNC_SERVER, false);
        }
    }

    @Override
    protected boolean onLoadState(String stateName, int id) {
        boolean result = false;
        if (super.onLoadState(stateName, id)) {
            if (mNetwork.isConnected()) {
                // Only a successful load starts a resync, so the peer receives the newly loaded
                // state.
                mNetwork.setState(EmuNetwork.STATE_SYNC_SERVER, false);
            }
            result = true;
        }
        return result;
    }

    @Override
    protected void onCheatListActivityResult(int resultCode, Intent data) {
        super.onCheatListActivityResult(resultCode, data);
        if (mNetwork.isConnected()) {
            // A change to the cheat list also forces the state to be sent again.
            mNetwork.setState(EmuNetwork.STATE_SYNC_SERVER, false);
        }
    }

    @Override
    public void setSpeed(float speed) {
        // Speed stays locked while linked. It was set to 1.0 when the connection succeeded.
        if (mNetwork.isConnected()) {
            Toast.makeText(this, R.string.msg_net_set_speed, Toast.LENGTH_SHORT).show();
        } else {
            super.setSpeed(speed);
        }
    }

    @Override
    protected void resetCheat() {
        if (mNetwork.isConnected()) {
            // While linked, the cheat list is rebuilt from the ROM path in place of the base
            // reset.
            mCheat.uninit(true);
            mCheat.init(EmuEngine.getROMFullPath(), false);
        } else {
            super.resetCheat();
        }
    }

    @Override
    protected void loadPreferences() {
        super.loadPreferences();
        mNetSyncFreq = EmuPreferences.getInt(this, R.string.pref_key_network_sync_freq, DEF_SYNC_FREQ);
        if (mNetwork.getSyncFreq() != mNetSyncFreq) {
            mNetwork.setSyncFreq(mNetSyncFreq);
            // Only the server resyncs after a frequency change. The client just keeps the new
            // value.
            if (mNetwork.isConnected() && mNetwork.isServer()) {
                mNetwork.setState(EmuNetwork.STATE_SYNC_SERVER, false);
            }
        }
    }

    public static void setDefaultPreferences(Context context) {
        EmuActivity.setDefaultPreferences(context);
        EmuPreferences.setDefInt(context, R.string.pref_key_network_sync_freq, DEF_SYNC_FREQ);
    }

    /**
     * True only when cheats are on and at least one code is enabled. An empty list gives false.
     */
    private boolean isEnableCheat() {
        boolean result = false;
        if (mEnableCheat) {
            for (int i = 0; i < mCheat.getCount(); i++) {
                if (mCheat.getCheatCode(i).enabled) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
