/*
 * Runs a two-peer netplay link: each side exchanges state notices, per-frame key input and
 * commands as UDP datagrams, and sends save-state or cheat files over a separate FileTransfer
 * connection. Outgoing packets are built in a fixed 128-byte big-endian buffer that starts with a
 * sync code and a command id. getCommand reads a datagram and consumes those two fields, and the
 * receive methods then parse the rest from where the buffer position was left. init must succeed
 * before any send or receive. stop sets a volatile flag that ends the blocking loops and wakes a
 * pending file transfer.
 */
package com.dormevex.network;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dormevex.engine.EmuEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EmuNetwork
{
	// エラーコード
	public final static int ERROR_NOERROR = 0x00;
	/**
	 * These codes are stored in mLastError through setLastError and read back with getLastError
	 * after a method reports failure; ERROR_CANCELED marks a blocking loop ended by stop.
	 */
	public final static int ERROR_CANCELED = 0x01;
	public final static int ERROR_INVALID_COMMAND = 0x02;
	public final static int ERROR_DISCONNECTED = 0x03;
	public final static int ERROR_MISMATCH_VERSION = 0x04;
	public final static int ERROR_IOERROR = 0x05;

	// ネットワークの状態
	public final static int STATE_PAUSE = 0x00;
	/**
	 * receiveCommandBlocking uses these values as its mode, and both sync states take the same
	 * receiveCommandInSync path.
	 */
	public final static int STATE_RUN = 0x01;
	public final static int STATE_SYNC_SERVER = 0x02;
	public final static int STATE_SYNC_CLIENT = 0x03;

	// ネットワークコマンド
	public final static int CMD_ID_ERROR						= -1;
	/**
	 * CMD_ID_ERROR and CMD_ID_TIMEOUT are local results only. getCommand returns 0 when the
	 * receive times out, so a datagram whose command field is 0 is also seen as a timeout.
	 */
	public final static int CMD_ID_TIMEOUT						= 0;
	public final static int CMD_ID_NOTIFYSTATE					= 1;	// 状態通知
	public final static int CMD_ID_BYE							= 2;	// 終了通知
	public final static int CMD_ID_FRAMESYNC					= 3;	// フレーム同期
	public final static int CMD_ID_LOADSTATE					= 10;	// セーブステートファイル送受信
	public final static int CMD_ID_LOADCHEAT					= 11;	// チートファイル送受信
	public final static int CMD_ID_ENABLE_CHEAT					= 12;	// チート有効
	public final static int CMD_ID_DISNABLE_CHEAT				= 13;	// チート無効

	// コマンド読み取りタイムアウト(ミリ秒)
	public final static int	TIMEOUT_INFINITE					= 0;
	/**
	 * Timeouts are compared with elapsed wall-clock milliseconds. TIMEOUT_INFINITE (0) disables
	 * the deadline, and TIMEOUT_LONG also bounds file-transfer accept and connect.
	 */
	public final static int TIMEOUT_LONG						= 15000;
	public final static int TIMEOUT_SHORT						= 3000;

	// TOSフラグ
	public final static int IPTOS_LOWDELAY						= 0x10;
	/**
	 * The send socket requests IPTOS_LOWDELAY | IPTOS_RELIABILITY, which is 0x14.
	 */
	public final static int IPTOS_THROUGHPUT					= 0x08;
	public final static int IPTOS_RELIABILITY					= 0x04;
	public final static int IPTOS_LOWCOST						= 0x02;

	/**
	 * Every packet layout must fit in this size. A state notice uses 24 bytes before the name, so
	 * names over 104 encoded bytes overflow the buffer. A frame sync packet uses 12 + 4 × 8 = 44
	 * bytes.
	 */
	private final static int PACKET_SIZE						= 128;		// パケットサイズ
	/**
	 * Every outgoing packet begins with this value, and getCommand rejects any datagram that
	 * doesn't with ERROR_INVALID_COMMAND.
	 */
	private final static int PACKET_SYNCCODE					= 0xFF1855E4;	// 同期コード
	/**
	 * With this short receive timeout, getCommand returns CMD_ID_TIMEOUT about every 32 ms, which
	 * lets the polling loops recheck mStop and their deadlines.
	 */
	private final static int SOCKET_TIMEOUT						= 32;		// ソケットタイムアウト(ミリ秒)

	/**
	 * This is both the number of frame slots kept for each side and the number of frame entries
	 * sent in each frame sync packet.
	 */
	private final static int FRAMEINFO_COUNT					= 4;		// フレーム情報送信数

	/**
	 * Wraps modulo mSyncFreq in incrementFrameCount; with a frequency of 5 it cycles 0,1,2,3,4,0.
	 */
	private int mSyncCount = 0;			// フレーム同期カウンタ
	/**
	 * The server's value wins: a client adopts the frequency carried in each state notice, and
	 * setSyncFreq turns 0 into 1 so the modulo in incrementFrameCount never divides by zero.
	 */
	private int mSyncFreq = 5;			// フレーム同期頻度(フレーム数)
	private Activity mParent = null;
	private String mAppName = null;		// アプリケーション名
	private int mVersionCode = 0;		// アプリケーションバージョンコード
	private int mLastError = 0;			// エラーコード
	private String mCacheDir = null;	// 受信ファイル配置ディレクトリ
	/**
	 * Volatile so that stop, called on another thread, is seen by the loops in
	 * receiveCommandBlocking and getCommandBlocking.
	 */
	private volatile boolean mStop = false;		// 停止中か
	private boolean mIsServer = false;	// サーバーか
	private EmuRecvPacket mRecvPacket = new EmuRecvPacket();	// 受信バッファ
	private EmuSendPacket mSendPacket = new EmuSendPacket();	// 送信バッファ
	private int mLocalState = STATE_PAUSE;	// ローカルな状態
	private int mRemoteState = STATE_PAUSE;	// リモートな状態
	private String mStatePath = null;	// ステートファイル
	private String mCheatPath = null;	// チートファイル
	private boolean mEnableCheat = false;	// チートの有効フラグ
	/**
	 * Set true by sendStateFile, and cleared when a state file arrives from the peer.
	 */
	private boolean mSendState = false;	// セーブステートファイルを送信したか
	/**
	 * Set true by sendCheatFile or sendCheatEnable, and cleared when any cheat command arrives
	 * from the peer.
	 */
	private boolean mSendCheat = false;	// チートの操作をしたか(ファイル送信／有効切り替え)
	private InetAddress mLocalAddress = null;	// ローカルのアドレス
	private InetAddress mRemoteAddress = null;	// ピアツーピアのアドレス
	/**
	 * Non-null only while sendFileCommand or receiveFile runs. It is volatile so stop can reach
	 * the active transfer from another thread.
	 */
	private volatile FileTransfer mFileTransfer = null;	// ファイル転送クラス

	/**
	 * フレーム情報
	 *
	 */
	private class FrameInformation
	{
		/**
		 * resetFrameCount sets this to -1 to mark an empty slot, and getMaxFrameInfo never picks
		 * such a slot.
		 */
		int	frame;		// フレーム数
		int key;		// キー情報
	}

	// ローカル情報
	private FrameInformation mLocalFrameInfo[] = new FrameInformation[FRAMEINFO_COUNT];
	// リモート情報
	private FrameInformation mRemoteFrameInfo[] = new FrameInformation[FRAMEINFO_COUNT];

	/**
	 * This is the frame number that sendFrameSync(int) records. incrementFrameCount advances it
	 * and resetFrameCount sets it back to 0.
	 */
	private int mLocalFrameCount = 0;							// ローカルのフレームカウンタ

	/**
	 * パケット送信クラス
	 *
	 */
	public class EmuSendPacket
	{
		private MulticastSocket mSocket = null;
		private DatagramPacket mPacket = null;
		private ByteBuffer mBuffer = null;

		/**
		 * Stores the shared socket, tries to set TOS, and wraps the buffer's backing array in a
		 * packet addressed to the peer, so each send transmits the buffer's current bytes. It
		 * always returns true.
		 */
		private boolean init(MulticastSocket socket, InetAddress remoteAddress, int port)
		{
			boolean result = false;

			mSocket = socket;

			try {
				// A failure to set the traffic class is ignored, and the socket is still used.
				mSocket.setTrafficClass(IPTOS_LOWDELAY | IPTOS_RELIABILITY);
			}
			catch (SocketException e) {
			}

			// 送信用パケット作成
			mBuffer = ByteBuffer.allocate(PACKET_SIZE);
			mBuffer.order(ByteOrder.BIG_ENDIAN);	// これはデフォルトでBIG ENDIANのはず…

			// 送信用パケットバッファ作成(パケットの中身は後で作成)
			mPacket = new DatagramPacket(mBuffer.array(), mBuffer.capacity(), remoteAddress, port);

			result = true;

			return result;
		}

		/**
		 * After this, mSocket is null, which is the condition isConnected tests.
		 */
		private void uninit()
		{
			if (mSocket != null) {
				mSocket.close();
				mSocket = null;
			}
		}

		/**
		 * パケット送信
		 */
		private void send() throws IOException
		{
			// ソケットを使ってパケット送信
			mSocket.send(mPacket);
		}

		/**
		 * 状態通知を送信コマンドへダイレクト書き込み
		 *  - インスタンス変数からmBuffer用のデータを読み取り、ネットワーク送信する
		 *
		 * @param state 通知する状態
		 * @return
		 */
		private boolean sendNotifyState(int state)
		{
			boolean result = false;

			// The layout is sync code, command, version code, state, sync frequency, name length,
			// then the name bytes. receiveNotifyState reads them in the same order. getBytes uses
			// the default charset, so both peers must encode the name alike; a 10-byte name fills
			// 34 bytes.
			try {
				// ゲーム名
				byte[] gamename_bytes = mAppName.getBytes();

				// バッファポジション戻す
				((Buffer)mBuffer).position(0);

				// 同期コード
				mBuffer.putInt(PACKET_SYNCCODE);

				// コマンド
				mBuffer.putInt(CMD_ID_NOTIFYSTATE);

				// クライアントバージョン
				mBuffer.putInt(mVersionCode);

				// 状態情報
				mBuffer.putInt(state);				// 状態

				// フレーム同期頻度
				mBuffer.putInt(mSyncFreq);

				// ゲーム名
				mBuffer.putInt(gamename_bytes.length);			// バイト数
				mBuffer.put(gamename_bytes, 0, gamename_bytes.length);

				send();

				result = true;
			}
			catch(Exception e) {
				// Any failure, including a BufferOverflowException from a name too long for the
				// packet, is reported as ERROR_IOERROR and returns false.
				writeDebugLog("[sendNotifyState] Exception, " + e.getMessage());
				setLastError(ERROR_IOERROR);
				return result;
			}

			writeDebugLog("[sendNotifyState] send, state=" + state);

			return result;
		}

		/**
		 * Writes the entry count followed by one frame/key pair per slot. The remote side copies
		 * these into mRemoteFrameInfo through receiveFrameSync.
		 */
		private boolean sendFrameSync(FrameInformation[] info)
		{
			int i;
			boolean result = false;

			try {
				// バッファポジション戻す
				((Buffer)mBuffer).position(0);

				// 同期コード
				mBuffer.putInt(PACKET_SYNCCODE);

				// コマンド
				mBuffer.putInt(CMD_ID_FRAMESYNC);

				// フレーム情報数
				mBuffer.putInt(info.length);
				for (i = 0; i < info.length; i++) {
					mBuffer.putInt(info[i].frame);
					mBuffer.putInt(info[i].key);
					//debug message
					writeDebugLog("[sendFrameSync] send, " + info[i].frame + " / " + info[i].key);
				}

				// フレーム同期パケットは3回送信
				send();
				// Sending the same datagram three times gives more chances that one copy survives
				// UDP loss. Duplicates only rewrite the same remote slots with the same values.
				send();
				send();

				result = true;
			}
			catch(Exception e) {
				writeDebugLog("[sendFrameSync] Exception, " + e.getMessage());
				setLastError(ERROR_IOERROR);
			}

			return result;
		}

		/**
		 * Only the sync code and command are meaningful here. It is used for the bye notice and
		 * for cheat enable or disable.
		 */
		private boolean sendEmptyCommand(int command)
		{
			boolean result = false;

			try {
				// バッファポジション戻す
				((Buffer)mBuffer).position(0);

				// 同期コード
				mBuffer.putInt(PACKET_SYNCCODE);

				// コマンド
				mBuffer.putInt(command);

				send();

				result = true;
			}
			catch(Exception e) {
				writeDebugLog("[sendEmptyCommand] Exception, " + e.getMessage());
				setLastError(ERROR_IOERROR);
			}

			return result;
		}

		/**
		 * The single int parameter follows the command and is read on the receiving side by
		 * receiveIntCommand.
		 */
		private boolean sendIntCommand(int command, int param)
		{
			boolean result = false;

			try {
				// バッファポジション戻す
				((Buffer)mBuffer).position(0);

				// 同期コード
				mBuffer.putInt(PACKET_SYNCCODE);

				// コマンド
				mBuffer.putInt(command);

				// パラメータ(Int)
				mBuffer.putInt(param);

				send();

				result = true;
			}
			catch(Exception e) {
				writeDebugLog("[sendIntCommand] Exception, " + e.getMessage());
				setLastError(ERROR_IOERROR);
			}

			return result;
		}

		/**
		 * ファイル送受信開始情報をバッファへセット
		 * @param command コマンド
		 * @param port TCPポート
		 * @param filesize ファイルサイズ
		 * @param filename ファイルの名前
		 */
		private void sendFileHeader(int command, int port, int filesize, String filename) throws IOException
		{
			// バッファポジション戻す
			((Buffer)mBuffer).position(0);

			// 同期コード
			mBuffer.putInt(PACKET_SYNCCODE);

			// コマンド
			mBuffer.putInt(command);

			// ポート
			mBuffer.putInt(port);

			// ファイルサイズ
			mBuffer.putInt(filesize);

			// ファイル名
			int rest = PACKET_SIZE - mBuffer.position() - 4;//4バイト分はファイル名長情報のため
			// After 16 header bytes and the 4-byte length field, 108 bytes remain for the name.
			// Leading characters are dropped until the encoded name fits, which keeps the end of
			// the name; an ASCII name of 120 bytes loses its first 12 characters.
			int fname_len = filename.getBytes().length;
			while (fname_len > rest) {
				filename = filename.substring(1);
				fname_len = filename.getBytes().length;
			}
			mBuffer.putInt(fname_len);
			mBuffer.put(filename.getBytes());

			// IOException propagates to sendFileCommand, which records ERROR_IOERROR.
			send();
		}
	}

	/**
	 * パケット受信クラス
	 *
	 */
	public class EmuRecvPacket
	{
		private MulticastSocket mSocket = null;
		private DatagramPacket mPacket = null;
		private ByteBuffer mBuffer = null;

		/**
		 * Applies the 32 ms receive timeout. If that fails it returns false, and EmuNetwork.init
		 * then calls uninit.
		 */
		private boolean init(MulticastSocket socket)
		{
			boolean result = false;

			mSocket = socket;

			// ローカルIPアドレス取得
			InetAddress localaddr = socket.getLocalAddress();

			try {
				// 受信タイムアウトを設定
				mSocket.setSoTimeout(SOCKET_TIMEOUT);
			}
			catch (SocketException e) {
				return result;
			}

			// 受信用パケット作成
			mBuffer = ByteBuffer.allocate(PACKET_SIZE);
			mBuffer.order(ByteOrder.BIG_ENDIAN);	// これはデフォルトでBIG ENDIANのはず…

			// 受信用パケットバッファ作成
			mPacket = new DatagramPacket(mBuffer.array(), mBuffer.capacity());

			result = true;

			return result;
		}

		/**
		 * Besides closing the receive socket, this deletes the received files in the cache
		 * directory, so paths returned by getStatePath and getCheatPath stop pointing at files.
		 */
		private synchronized void uninit()
		{
			if (mSocket != null) {
				mSocket.close();
				mSocket = null;
			}

			// キャッシュ削除
			clearCache();
		}

		/**
		 * Waits up to SOCKET_TIMEOUT for one datagram and checks the sync code. It returns the
		 * command with the buffer position left at 8 for the parsing methods. A
		 * SocketTimeoutException falls through with command still 0, which is CMD_ID_TIMEOUT.
		 */
		public int getCommand()
		{
			int command = 0;

			try {
				mSocket.receive(mPacket);

				// バッファポジション戻す
				((Buffer)mBuffer).position(0);

				// 同期コード
				int syncod = mBuffer.getInt();
				if (syncod != PACKET_SYNCCODE) {
					setLastError(ERROR_INVALID_COMMAND);
					writeDebugLog("[EmuInputStream.getCommand] invalid syncode=" + syncod);
					return CMD_ID_ERROR;
				}

				// コマンド
				command = mBuffer.getInt();
			}
			catch(SocketTimeoutException e) {
            }
			catch(Exception e) {
				writeDebugLog("[getCommand] Exception, " + e.getMessage());
				setLastError(ERROR_IOERROR);
				return CMD_ID_ERROR;
			}

			return command;
		}

		/**
		 * 受信済みの状態通知を解析
		 *
		 * @return
		 */
		public boolean receiveNotifyState()
		{
			boolean result = false;
			int int_data;

			// クライアントバージョン
			int_data = mBuffer.getInt();
			// A peer built with a different version code is rejected before any state is taken
			// from the packet.
			if (int_data != mVersionCode) {
				// バージョンが違うやつとつないではいけない
				setLastError(ERROR_MISMATCH_VERSION);
				return result;
			}

			// 状態情報
			mRemoteState = mBuffer.getInt();

			// フレーム同期頻度
			int_data = mBuffer.getInt();
			// Only a client adopts the sender's frequency; a server keeps its own. mRemoteState
			// above is already updated even if the name check below fails.
			if (!mIsServer && mSyncFreq != int_data) {
				// サーバーが送信してきたフレーム同期頻度に合わせる
				mSyncFreq = int_data;

				//debug message
				writeDebugLog("[receiveNotifyState] change client Synchronization frequency=" + mSyncFreq);
			}

			// 相手のゲーム名チェック
			int_data = mBuffer.getInt();
			// The declared name length must fit within the bytes left in the 128-byte buffer, so a
			// corrupt length cannot read past the array.
			if (int_data < 0 || int_data > mBuffer.remaining()) {
				setLastError(ERROR_MISMATCH_VERSION);
				return result;
			}
			// Decodes the name in place at the current position with the default charset, then
			// requires it to match mAppName exactly.
			String str = new String(mBuffer.array(), mBuffer.position(), int_data);
			if (!mAppName.equals(str)) {
				// ゲーム名が違うやつとつないではいけない
				setLastError(ERROR_MISMATCH_VERSION);
				return result;
			}

			result = true;

			return result;
		}

		/**
		 * The count is capped at the four remote slots, and a negative count skips the loop.
		 * Entries overwrite the slots in order, so slot i always mirrors the sender's slot i.
		 */
		public void receiveFrameSync()
		{
			int				frame_info_cnt = 0;

			frame_info_cnt = mBuffer.getInt();
			if (frame_info_cnt > mRemoteFrameInfo.length) {
				frame_info_cnt = mRemoteFrameInfo.length;
			}

			for (int i = 0; i < frame_info_cnt; i++) {
				mRemoteFrameInfo[i].frame = mBuffer.getInt();
				mRemoteFrameInfo[i].key = mBuffer.getInt();

				//debug message
				writeDebugLog("[receiveFrameSync] receive, " + mRemoteFrameInfo[i].frame + " / " + mRemoteFrameInfo[i].key);
			}
		}

		/**
		 * Reads the int that sendIntCommand places right after the command.
		 */
		private int receiveIntCommand()
		{
			return mBuffer.getInt();
		}
	}

	/**
	 * コンストラクタ
	 *
	 * @param parent 親Activity
	 * @param appname アプリケーション名(ID代わり)
	 */
	public EmuNetwork(Activity parent, String appname)
	{
		mParent = parent;
		mAppName = appname;

		// キャッシュ先ディレクトリ作成
		mCacheDir = parent.getCacheDir().getPath() + "/NetPlay";
		// Each instance receives files into a NetPlay subdirectory of the app cache; the result of
		// mkdirs is not checked.
		File dir = new File(mCacheDir);
		dir.mkdirs();

		// バージョン取得
		PackageInfo packInfo;
		// If the package lookup fails, the constructor returns here, leaving mVersionCode at 0 and
		// the frame slot loop below unrun.
		try {
			packInfo = mParent.getPackageManager().getPackageInfo(mParent.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e) {
			return;
		}
		mVersionCode = packInfo.versionCode;

		// New slots start with frame 0 and key 0 until resetFrameCount marks them -1.
		for (int i = 0; i < FRAMEINFO_COUNT; i++) {
			mLocalFrameInfo[i] = new FrameInformation();
			mRemoteFrameInfo[i] = new FrameInformation();
		}
	}

	public boolean isServer()
	{
		return mIsServer;
	}

	public int getLastError()
	{
		return mLastError;
	}

	/**
	 * This checks only the send socket, which is set by a successful EmuSendPacket.init and
	 * cleared by closeSocket.
	 */
	public boolean isConnected()
	{
		if (mSendPacket.mSocket == null) {
			return false;
		}
		else {
			return true;
		}
	}

	public int getLocalState()
	{
		return mLocalState;
	}

	public int getRemoteState()
	{
		return mRemoteState;
	}

	public String getStatePath()
	{
		return mStatePath;
	}

	public String getCheatPath()
	{
		return mCheatPath;
	}

	public boolean getSendState()
	{
		return mSendState;
	}

	public boolean getSendCheat()
	{
		return mSendCheat;
	}

	public boolean getEnableCheat()
	{
		return mEnableCheat;
	}

	public int getSyncFreq()
	{
		return mSyncFreq;
	}

	public InetAddress getLocalAddress()
	{
		return mLocalAddress;
	}

	public InetAddress getRemoteAddress()
	{
		return mRemoteAddress;
	}

	/**
	 * 送受信したキー情報をOR演算して返す
	 *
	 * @return
	 */
	public int getKeyState()
	{
		// Takes the newest local slot and looks for a remote slot with the same frame number. If
		// one exists it returns both keys ORed; local 0x01 and remote 0x10 for frame 12 give 0x11.
		// Otherwise it returns 0.
		FrameInformation current_localframe = getMaxFrameInfo(mLocalFrameInfo);
		if (current_localframe != null) {
			for (int i = 0; i < mRemoteFrameInfo.length; i++) {
				if (current_localframe.frame == mRemoteFrameInfo[i].frame) {
					return (current_localframe.key | mRemoteFrameInfo[i].key);
				}
			}
		}

		return 0;
	}

	public int getLocalFrameCount()
	{
		FrameInformation		frame = getMaxFrameInfo(mLocalFrameInfo);

		// Returns -1 when every slot is still -1, as after resetFrameCount.
		if (frame == null) {
			return -1;
		}
		else {
			return frame.frame;
		}
	}

	public int getRemoteFrameCount()
	{
		FrameInformation		frame = getMaxFrameInfo(mRemoteFrameInfo);

		if (frame == null) {
			return -1;
		}
		else {
			return frame.frame;
		}
	}

	private FrameInformation getMaxFrameInfo(FrameInformation info[])
	{
		// Starting at -1 with a strict comparison means empty slots are never chosen and ties keep
		// the earliest slot; if all are empty the result is null.
		int				max_frame = -1;
		FrameInformation	current_frame = null;

		for (int i = 0; i < info.length; i++) {
			if (info[i].frame > max_frame) {
				max_frame = info[i].frame;
				current_frame = info[i];
			}
		}

		return current_frame;
	}

	/**
	 * Marks all slots on both sides empty with -1 so stale frames cannot match in getKeyState or
	 * be chosen by getMaxFrameInfo.
	 */
	public void resetFrameCount()
	{
		int				i = 0;

		mSyncCount = 0;
		mLocalFrameCount = 0;

		for (i = 0; i < mLocalFrameInfo.length; i++) {
			mLocalFrameInfo[i].frame = -1;
			mLocalFrameInfo[i].key = -1;
		}
		for (i = 0; i < mRemoteFrameInfo.length; i++) {
			mRemoteFrameInfo[i].frame = -1;
			mRemoteFrameInfo[i].key = -1;
		}
	}

	/**
	 * 自身の状態と相手の状態から実行上の状態を返す
	 * @return
		LOCAL		REMOTE		RESULT
		pause		pause		pause
		pause(other)			other(pause)
		run(me)								run(me)

		run			run			run
		run(other)	run(other)	run(other)
		pause 		run			pause

		sync(init)
		sync(server)
	 */
	public int getState()
	{
		// A local RUN yields RUN unless the remote is paused, so a remote sync state still counts
		// as running. Any other local state is returned unchanged.
		int state = STATE_PAUSE;

		switch (mLocalState) {
		case STATE_RUN:
			if (mRemoteState == STATE_PAUSE) {
				state = STATE_PAUSE;
			}
			else {
				state = STATE_RUN;
			}
			break;
		default:
			state = mLocalState;
		}

		return state;
	}

	public void setSyncFreq(int freq)
	{
		// While connected, a client keeps the frequency it learned from the server; only a server
		// or an unconnected instance can change it.
		if (isConnected() && !mIsServer) {
			return;
		}

		mSyncFreq = freq;

		// 0は1として扱う
		if (mSyncFreq == 0) {
			mSyncFreq = 1;
		}

		//debug message
		writeDebugLog("[setSyncFreq] change server Synchronization frequency=" + mSyncFreq);

		return;
	}

	/**
	 * ローカルの状態をセット&リモートに通知
	 *  - 状態が変わった時だけ通知する
	 *
	 * @param state 状態
	 * @return true 成功 false 失敗
	 */
	public boolean setState(int state, boolean bNotify)
	{
		boolean bResult = true;

		// An unchanged state returns true at once and sends nothing.
		if (mLocalState == state) {
			return bResult;
		}

		mLocalState = state;

		//debug message
		writeDebugLog("[setState] new state=" + state);

		if (bNotify) {
			bResult = sendNotifyState();
		}

		return bResult;
	}


	public int getSyncCount()
	{
		return mSyncCount;
	}

	public void incrementFrameCount()
	{
		// A frequency of 5 with a count of 4 wraps to 0, which marks the start of the next sync
		// cycle for getSyncCount.
		mSyncCount = (mSyncCount + 1) % mSyncFreq;
		mLocalFrameCount++;
	}

	/**
	 * ★デバッグ用
	 *
	 * @param output
	 */
	private void writeDebugLog(String output)
	{
	}

	private void setLastError(int error)
	{
		mLastError = error;
	}

	/**
	 * The field is copied to a local first because the transferring thread sets it to null when it
	 * finishes.
	 */
	public void stop()
	{
		mStop = true;

		// ファイル転送クラスがwait中かもしれないのでsignalを出しておく
		FileTransfer transfer = mFileTransfer;
		if (transfer != null)
			transfer.stop();
	}

	/**
	 * ソケットクローズ
	 */
	private void closeSocket()
	{
		// The receive side is closed first, which also clears the cache; then the send side is
		// closed, after which isConnected returns false.
		mRecvPacket.uninit();
		mSendPacket.uninit();
	}

	/**
	 * キャッシュクリア
	 */
	private void clearCache()
	{
		// Deletes only files directly inside the cache directory. A null listing, as for a missing
		// directory, is skipped.
		File dir = new File(mCacheDir);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f: files)
				f.delete();
		}
	}

	/**
	 * ネットワーク対戦の開始
	 *
	 * @param local ローカルのInetAddress
	 * @param peeraddr ピアツーピアアドレス
	 * @param port UDPポート
	 * @param syncfreq フレーム同期頻度
	 * @return true 成功 false 失敗
	 */
	public boolean init(
			boolean isserver,
			MulticastSocket receive_socket, MulticastSocket send_socket,
			InetAddress local, InetAddress peeraddr, int port, int syncfreq)
	{
		// Resets the flags, error and both states for a new session. If either socket setup fails,
		// uninit closes both sockets and sets mStop.
		boolean result = false;

		mStop = false;
		mIsServer = isserver;
		mLastError = ERROR_NOERROR;
		mLocalState = STATE_PAUSE;
		mRemoteState = STATE_PAUSE;
		mLocalAddress = local;
		mRemoteAddress = peeraddr;

		// 受信用ソケット初期化
		if (!mRecvPacket.init(receive_socket)) {
			uninit();
			return result;
		}

		// 送信用ソケット初期化
		if (!mSendPacket.init(send_socket, peeraddr, port)) {
			uninit();
			return result;
		}

		// The send side is already set up here, so isConnected is true. A client therefore ignores
		// syncfreq and waits for the server's value in a state notice.
		setSyncFreq(syncfreq);
		result = true;

		return result;
	}

	public void uninit()
	{
		// stop comes first so that any blocking loop or file transfer ends before the sockets
		// close.
		stop();
		closeSocket();
	}

	public int receiveCommandInPause()
	{
		int command = 0;

		// A bye returns CMD_ID_BYE with ERROR_DISCONNECTED recorded. Unknown commands become
		// CMD_ID_TIMEOUT so callers keep polling, and a failed state check becomes CMD_ID_ERROR.
		command = mRecvPacket.getCommand();

		switch (command) {
		case CMD_ID_TIMEOUT:
			break;
		case CMD_ID_NOTIFYSTATE:
			if (!mRecvPacket.receiveNotifyState()) {
				command = CMD_ID_ERROR;
				//debug message
				writeDebugLog("[receiveCommandInPause] CMD_ID_NOTIFYSTATE failed code=" + mLastError);
			}
			else {
				//debug message
				writeDebugLog("[receiveCommandInPause] CMD_ID_NOTIFYSTATE state=" + mRemoteState);
			}
			break;
		case CMD_ID_BYE:
			setLastError(ERROR_DISCONNECTED);
			break;
		case CMD_ID_FRAMESYNC:
			//debug message
			writeDebugLog("[receiveCommandInPause] CMD_ID_FRAMESYNC");

			mRecvPacket.receiveFrameSync();
			break;
		case CMD_ID_ERROR:
			//debug message
			writeDebugLog("[receiveCommandInPause] CMD_ID_ERROR code=" + mLastError);
			break;
		default:
			//debug message
			writeDebugLog("[receiveCommandInPause] invalid command, " + command);
			command = CMD_ID_TIMEOUT;
			break;
		}

		return command;
	}

	public int receiveCommandInRun()
	{
		int command = 0;

		// Handles the same commands as the paused case, with the same result mapping.
		command = mRecvPacket.getCommand();

		switch (command)
		{
		case CMD_ID_TIMEOUT:
			break;
		case CMD_ID_NOTIFYSTATE:
			if (!mRecvPacket.receiveNotifyState()) {
				command = CMD_ID_ERROR;
				//debug message
				writeDebugLog("[receiveCommandInRun] CMD_ID_NOTIFYSTATE failed code=" + mLastError);
			}
			else {
				//debug message
				writeDebugLog("[receiveCommandInRun] CMD_ID_NOTIFYSTATE state=" + mRemoteState);
			}
			break;
		case CMD_ID_BYE:
			setLastError(ERROR_DISCONNECTED);
			break;
		case CMD_ID_FRAMESYNC:
			//debug message
			writeDebugLog("[receiveCommandInRun] CMD_ID_FRAMESYNC");

			mRecvPacket.receiveFrameSync();
			break;
		case CMD_ID_ERROR:
			//debug message
			writeDebugLog("[receiveCommandInRun] CMD_ID_ERROR code=" + mLastError);
			break;
		default:
			//debug message
			writeDebugLog("[receiveCommandInRun] invalid command, " + command);
			command = CMD_ID_TIMEOUT;
			break;
		}

		return command;
	}

	public int receiveCommandInSync()
	{
		int command = 0;

		// Adds file and cheat commands to the paused set. A file command blocks while receiveFile
		// connects and copies, for up to TIMEOUT_LONG on the connect alone.
		command = mRecvPacket.getCommand();

		switch (command)
		{
		case CMD_ID_TIMEOUT:
			break;
		case CMD_ID_NOTIFYSTATE:
			if (!mRecvPacket.receiveNotifyState()) {
				command = CMD_ID_ERROR;
				//debug message
				writeDebugLog("[receiveCommandInSync] CMD_ID_NOTIFYSTATE failed code=" + mLastError);
			}
			else {
				//debug message
				writeDebugLog("[receiveCommandInSync] CMD_ID_NOTIFYSTATE state=" + mRemoteState);
			}
			break;
		case CMD_ID_BYE:
			setLastError(ERROR_DISCONNECTED);
			break;
		case CMD_ID_LOADSTATE:
			//debug message
			writeDebugLog("[receiveCommandInSync] CMD_ID_LOADSTATE");

			// receiveFile continues parsing the header from this same buffer. On success, clearing
			// mSendState records that the current state file came from the peer.
			mStatePath = receiveFile();
			if (mStatePath == null) {
				command = CMD_ID_ERROR;
				//debug message
				writeDebugLog("[receiveCommandInSync] CMD_ID_LOADSTATE failed code=" + mLastError);
			}
			else {
				mSendState = false;
				//debug message
				writeDebugLog("[receiveCommandInSync] CMD_ID_LOADSTATE succeeded, " + mStatePath);
			}
			break;
		case CMD_ID_LOADCHEAT:
			//debug message
			writeDebugLog("[receiveCommandInSync] CMD_ID_LOADCHEAT");

			mCheatPath = receiveFile();
			if (mCheatPath == null) {
				command = CMD_ID_ERROR;
				//debug message
				writeDebugLog("[receiveCommandInSync] CMD_ID_LOADCHEAT failed code=" + mLastError);
			}
			else {
				mSendCheat = false;
				//debug message
				writeDebugLog("[receiveCommandInSync] CMD_ID_LOADCHEAT succeeded, " + mCheatPath);
			}
			break;
		case CMD_ID_ENABLE_CHEAT:
			//debug message
			writeDebugLog("[receiveCommandInSync] CMD_ID_ENABLE_CHEAT");

			// Applying the peer's cheat toggle clears mSendCheat, so the flag reflects whichever
			// side acted last.
			mSendCheat = false;
			mEnableCheat = true;
			break;
		case CMD_ID_DISNABLE_CHEAT:
			//debug message
			writeDebugLog("[receiveCommandInSync] CMD_ID_DISNABLE_CHEAT");

			mSendCheat = false;
			mEnableCheat = false;
			break;
		case CMD_ID_ERROR:
			//debug message
			writeDebugLog("[receiveCommandInSync] CMD_ID_ERROR code=" + mLastError);
			break;
		default:
			//debug message
			writeDebugLog("[receiveCommandInSync] invalid command, " + command);
			command = CMD_ID_TIMEOUT;
			break;
		}

		return command;
	}

	/**
	 * Polls in steps of about 32 ms until a command other than a timeout arrives, the deadline
	 * passes, or stop is called. With TIMEOUT_SHORT that is roughly 94 empty polls before
	 * ERROR_DISCONNECTED. An unknown mode returns CMD_ID_ERROR on the first pass.
	 */
	public int receiveCommandBlocking(int mode, int timeout)
	{
		int command = 0;
		long start = System.currentTimeMillis();

		while (!mStop) {
			// 未知のモードではエラーとする
			command = CMD_ID_ERROR;
			switch (mode)
			{
			case STATE_PAUSE:
				command = receiveCommandInPause();
				break;
			case STATE_RUN:
				command = receiveCommandInRun();
				break;
			case STATE_SYNC_SERVER:
			case STATE_SYNC_CLIENT:
				command = receiveCommandInSync();
				break;
			}

			if (command != CMD_ID_TIMEOUT) {
				return command;
			}

			if (timeout != TIMEOUT_INFINITE) {
				if ((System.currentTimeMillis() - start) > timeout) {
					command = CMD_ID_ERROR;
					setLastError(ERROR_DISCONNECTED);
					return command;
				}
			}
		}

		// Reached only when mStop ends the loop, so the caller sees ERROR_CANCELED.
		command = CMD_ID_ERROR;
		setLastError(ERROR_CANCELED);
		return command;
	}

	public boolean sendBye()
	{
		return mSendPacket.sendEmptyCommand(CMD_ID_BYE);
	}

	/**
	 * Remaps the key first. If the current frame is already in a slot, all slots are resent
	 * unchanged; otherwise the slot with the smallest frame is overwritten, empty slots (-1)
	 * first. Slots holding 8,9,10,11 with frame 12 replace the slot holding 8.
	 */
	public boolean sendFrameSync(int localkey)
	{
		int				i = 0;
		int				index = -1;
		int				min_frame = Integer.MAX_VALUE;

		localkey = modifyKeyState(localkey);

		for (i = 0; i < mLocalFrameInfo.length; i++) {
			if (mLocalFrameInfo[i].frame != -1 && mLocalFrameInfo[i].frame == mLocalFrameCount) {
				//debug message
				writeDebugLog("[sendFrameSync] already sent, " + mLocalFrameCount);

				return mSendPacket.sendFrameSync(mLocalFrameInfo);
			}
		}
		// Every stored frame is below Integer.MAX_VALUE, so index always ends on a real slot.
		for (i = 0; i < mLocalFrameInfo.length; i++) {
			if (mLocalFrameInfo[i].frame < min_frame) {
				index = i;
				min_frame = mLocalFrameInfo[i].frame;
			}
		}
		mLocalFrameInfo[index].frame = mLocalFrameCount;
		mLocalFrameInfo[index].key = localkey;

		return mSendPacket.sendFrameSync(mLocalFrameInfo);
	}
	/**
	 * Resends the current slots without recording a new frame.
	 */
	public boolean sendFrameSync()
	{
		return mSendPacket.sendFrameSync(mLocalFrameInfo);
	}

	public boolean sendStateFile(String path)
	{
		// The flag is set before sending, so it stays true even if the transfer fails.
		mSendState = true;
		return sendFileCommand(CMD_ID_LOADSTATE, path);
	}

	public boolean sendCheatFile(String path)
	{
		mSendCheat = true;
		return sendFileCommand(CMD_ID_LOADCHEAT, path);
	}

	public boolean sendCheatEnable(boolean enable)
	{
		mSendCheat = true;
		int command = (enable) ? CMD_ID_ENABLE_CHEAT : CMD_ID_DISNABLE_CHEAT;
		return mSendPacket.sendEmptyCommand(command);
	}

	public boolean sendNotifyState()
	{
		return mSendPacket.sendNotifyState(mLocalState);
	}

	/**
	 * コマンド送信後のwait
	 *
	 * @param timeout
	 * @return
	 */
	private int getCommandBlocking(int timeout)
	{
		// Like receiveCommandBlocking, but returns the raw command without parsing its body.
		int command = CMD_ID_TIMEOUT;
		long start = System.currentTimeMillis();

		// レスポンスが帰ってくるまで待つ
		while (!mStop) {
			command = mRecvPacket.getCommand();
			if (command != CMD_ID_TIMEOUT) {
				return command;
			}

			if (timeout != TIMEOUT_INFINITE) {
				if ((System.currentTimeMillis() - start) > timeout) {
					command = CMD_ID_ERROR;
					setLastError(ERROR_DISCONNECTED);
					return command;
				}
			}
		}

		command = CMD_ID_ERROR;
		setLastError(ERROR_CANCELED);
		return command;
	}

	/**
	 * ファイル送信
	 *
	 * @param command
	 * @param path
	 * @return
	 */
	private boolean sendFileCommand(int command, String path)
	{
		// The order is: create a listening socket, announce its port, file size and name in a UDP
		// header, wait up to 15 seconds for the peer to connect, then stream the file. A missing
		// or empty file returns false without setting mLastError.
		boolean result = false;

		// ファイルチェック
		File f = new File(path);
		if (!f.exists())
			return result;
		int filesize = (int)f.length();
		if (filesize == 0)
			return result;

		// ファイル名取得
		String filename = f.getName();

		FileInputStream inpstream;
		try {
			inpstream = new FileInputStream(path);
		}
		catch (Exception e) {
			//debug message
			writeDebugLog("[sendFileCommand] new FileInputStream Exception, " + e.getMessage());
			return result;
		}

		// ファイル送信&相手の受信完了待ち
		try
		{
			// Publishing the transfer in the volatile field lets stop interrupt accept or sendFile
			// from another thread.
			mFileTransfer = new FileTransfer();

			// ポート取得
			if (!mFileTransfer.createServerSocket()) {
				setLastError(ERROR_DISCONNECTED);
				return result;
			}

			// 受信コマンドを発行
			mSendPacket.sendFileHeader(command, mFileTransfer.getServerSocketPort(), filesize, filename);

			// ファイル送信クライアントの接続を待機(15秒でタイムアウト)
			if (!mFileTransfer.accept(TIMEOUT_LONG)) {
				setLastError(ERROR_DISCONNECTED);
				return result;
			}

			// ファイル送信
			if (!mFileTransfer.sendFile(inpstream, filesize)) {
				setLastError(ERROR_DISCONNECTED);
				return result;
			}

			// 正常に送信終了
			result = true;
		}
		catch (IOException e) {
			//debug message
			writeDebugLog("[sendFileCommand] Exception, " + e.getMessage());
			setLastError(ERROR_IOERROR);
		}
		finally {
			try {
				inpstream.close();
			}
			catch (Exception e) {
			}
			// Runs on every path after the transfer was created, releasing its sockets and
			// clearing the field that stop reads.
			mFileTransfer.close();
			mFileTransfer = null;
		}

		return result;
	}

	/**
	 * ファイル受信
	 *
	 * @return 成功したらファイルのパスを返す
	 */
	private String receiveFile()
	{
		// ファイルヘッダ受信
		int port = mRecvPacket.mBuffer.getInt();
		// Reads the fields in the order sendFileHeader wrote them, continuing after the command
		// consumed by getCommand; the port is read on the line above.
		int filesize = mRecvPacket.mBuffer.getInt();

		int filename_len = mRecvPacket.mBuffer.getInt();
		// The name length must fit in the bytes left in the datagram buffer, which rejects corrupt
		// headers.
		if (filename_len < 0 || filename_len > mRecvPacket.mBuffer.remaining()) {
			setLastError(ERROR_INVALID_COMMAND);
			return null;
		}
		String filename = new String(mRecvPacket.mBuffer.array(), mRecvPacket.mBuffer.position(), filename_len);
		// ディレクトリ部分を除き、キャッシュディレクトリ外への書き込みを防ぐ
		filename = new File(filename).getName();

		// ファイルオープン
		File cachefile = new File(mCacheDir + "/" + filename);
		// An old copy is deleted before writing, so the file holds only the newly received bytes.
		if (cachefile.exists())
			cachefile.delete();
		FileOutputStream outstream;
		try {
			outstream = new FileOutputStream(mCacheDir + "/" + filename);
		}
		catch (Exception e) {
			//debug message
			writeDebugLog("[receiveFile] new FileOutputStream Exception, " + e.getMessage());
			return null;
		}

		// ファイルコピー
		try
		{
			mFileTransfer = new FileTransfer();

			// Connects to the peer's address on the port it announced, allowing TIMEOUT_LONG for
			// the connection.
			if (!mFileTransfer.connect(mRemoteAddress, port, TIMEOUT_LONG)) {
				setLastError(ERROR_DISCONNECTED);
				return null;
			}

			if (!mFileTransfer.receiveFile(outstream, filesize)) {
				setLastError(ERROR_DISCONNECTED);
				return null;
			}

			// The path is returned only after the whole file is received; the caller stores it as
			// mStatePath or mCheatPath.
			return mCacheDir + "/" + filename;
		}
		finally {
			try {
				outstream.close();
			}
			catch (Exception e) {
			}
			mFileTransfer.close();
			mFileTransfer = null;
		}
	}

	private int modifyKeyState(int key_state)
	{
		// Both arrays list the same buttons in the same order, so index i pairs a PAD1 bit with
		// its PAD2 bit.
		int[]	client_key_field = new int[]{
				EmuEngine.EMU_PAD1_BUTTON_PRESS_LEFT, EmuEngine.EMU_PAD1_BUTTON_PRESS_RIGHT, EmuEngine.EMU_PAD1_BUTTON_PRESS_UP, EmuEngine.EMU_PAD1_BUTTON_PRESS_DOWN,
				EmuEngine.EMU_PAD1_BUTTON_PRESS_A, EmuEngine.EMU_PAD1_BUTTON_PRESS_B, EmuEngine.EMU_PAD1_BUTTON_PRESS_SELECT, EmuEngine.EMU_PAD1_BUTTON_PRESS_START,
				EmuEngine.EMU_PAD1_BUTTON_PRESS_L, EmuEngine.EMU_PAD1_BUTTON_PRESS_R, EmuEngine.EMU_PAD1_BUTTON_PRESS_X, EmuEngine.EMU_PAD1_BUTTON_PRESS_Y};
		int[]	server_key_field = new int[]{
				EmuEngine.EMU_PAD2_BUTTON_PRESS_LEFT, EmuEngine.EMU_PAD2_BUTTON_PRESS_RIGHT, EmuEngine.EMU_PAD2_BUTTON_PRESS_UP, EmuEngine.EMU_PAD2_BUTTON_PRESS_DOWN,
				EmuEngine.EMU_PAD2_BUTTON_PRESS_A, EmuEngine.EMU_PAD2_BUTTON_PRESS_B, EmuEngine.EMU_PAD2_BUTTON_PRESS_SELECT, EmuEngine.EMU_PAD2_BUTTON_PRESS_START,
				EmuEngine.EMU_PAD2_BUTTON_PRESS_L, EmuEngine.EMU_PAD2_BUTTON_PRESS_R, EmuEngine.EMU_PAD2_BUTTON_PRESS_X, EmuEngine.EMU_PAD2_BUTTON_PRESS_Y};

		// The server moves each pressed PAD2 bit onto its PAD1 bit, and the client moves PAD1 bits
		// onto PAD2, so each side's input ends on a different pad. Bits already on the target pad
		// are kept.
		if (mIsServer) {
			for (int i = 0; i < server_key_field.length; i++) {
				if ((server_key_field[i] & key_state) != 0) {
					key_state = key_state & ~server_key_field[i];
					key_state = key_state | client_key_field[i];
				}
			}
		}
		else {
			for (int i = 0; i < client_key_field.length; i++) {
				if ((client_key_field[i] & key_state) != 0) {
					key_state = key_state & ~client_key_field[i];
					key_state = key_state | server_key_field[i];
				}
			}
		}

		return key_state;
	}
}
