/*
 * Stand-in for MicroEmulator 2.0.4's WAV player, whose getState always answers 0 (CLOSED), so that
 * GameCanvas.loadSound and playSound never realize, prefetch or start it. MicroEmulator's Manager
 * creates this class by its name for "audio/x-wav" (and "audio/basic", "audio/mpeg"); the project's
 * classes come before the emulator's jars on the README's java -cp lines and in the tests, so this
 * one is loaded in place of the emulator's. It plays the sound for real with javax.sound.sampled:
 * the data is read when the player is opened and played from a Clip opened on prefetch.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

class SampledAudioPlayer implements Player, LineListener {

	private final Vector listeners = new Vector();
	private String contentType;
	private AudioFormat format;
	private byte[] data;
	private Clip clip;
	private int state = UNREALIZED;
	private int loopCount = 1;
	private long mediaTime;

	SampledAudioPlayer() {
	}

	/** Reads the whole sound; false when the stream is not audio that Java Sound can read. */
	public boolean open(InputStream stream, String type) {
		contentType = type;
		try {
			AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(stream));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = audio.read(buffer)) > 0;) {
				out.write(buffer, 0, read);
			}
			format = audio.getFormat();
			data = out.toByteArray();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public synchronized void realize() throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			if (data == null) {
				throw new MediaException("unreadable " + contentType);
			}
			state = REALIZED;
		}
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			try {
				clip = AudioSystem.getClip();
				clip.addLineListener(this);
				clip.open(format, data, 0, data.length);
			} catch (Exception e) {
				clip = null;
				throw new MediaException(e.toString());
			}
			clip.setMicrosecondPosition(mediaTime);
			state = PREFETCHED;
		}
	}

	public synchronized void start() throws MediaException {
		prefetch();
		if (state == PREFETCHED) {
			state = STARTED;
			if (loopCount == 1) {
				clip.start();
			} else {
				clip.loop(loopCount < 0 ? Clip.LOOP_CONTINUOUSLY : loopCount - 1);
			}
			notifyListeners(PlayerListener.STARTED, new Long(getMediaTime()));
		}
	}

	public synchronized void stop() throws MediaException {
		checkOpen();
		halt();
	}

	/** The clip's own STOP event after a start means it reached its end: the media ends there. */
	public synchronized void update(LineEvent event) {
		if (event.getType() == LineEvent.Type.STOP && event.getLine() == clip && state == STARTED
				&& !clip.isRunning()) {
			state = PREFETCHED;
			long end = getMediaTime();
			clip.setFramePosition(0);
			notifyListeners(PlayerListener.END_OF_MEDIA, new Long(end));
		}
	}

	public synchronized void deallocate() {
		checkOpen();
		halt();
		if (state == PREFETCHED) {
			mediaTime = clip.getMicrosecondPosition();
			clip.close();
			clip = null;
			state = REALIZED;
		}
	}

	public synchronized void close() {
		if (state != CLOSED) {
			if (clip != null) {
				clip.close();
				clip = null;
			}
			state = CLOSED;
			notifyListeners(PlayerListener.CLOSED, null);
		}
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			throw new IllegalStateException("unrealized");
		}
		mediaTime = Math.max(0, Math.min(now, getDuration()));
		if (clip != null) {
			clip.setMicrosecondPosition(mediaTime);
		}
		return mediaTime;
	}

	public synchronized long getMediaTime() {
		checkOpen();
		return clip == null ? mediaTime : clip.getMicrosecondPosition();
	}

	public synchronized int getState() {
		return state;
	}

	public synchronized long getDuration() {
		checkOpen();
		if (data == null) {
			return TIME_UNKNOWN;
		}
		return (long) (data.length / format.getFrameSize() * 1000000L / format.getFrameRate());
	}

	public synchronized String getContentType() {
		checkOpen();
		return contentType;
	}

	/** -1 loops until stopped, n plays n times; it cannot be changed while playing. */
	public synchronized void setLoopCount(int count) {
		checkOpen();
		if (state == STARTED) {
			throw new IllegalStateException("started");
		}
		if (count == 0) {
			throw new IllegalArgumentException("loop count 0");
		}
		loopCount = count;
	}

	public synchronized void addPlayerListener(PlayerListener listener) {
		checkOpen();
		if (listener != null && !listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public synchronized void removePlayerListener(PlayerListener listener) {
		checkOpen();
		listeners.removeElement(listener);
	}

	/** The player offers no controls. */
	public Control getControl(String controlType) {
		if (controlType == null) {
			throw new IllegalArgumentException("no control type");
		}
		return null;
	}

	public Control[] getControls() {
		return new Control[0];
	}

	private void halt() {
		if (state == STARTED) {
			state = PREFETCHED;
			clip.stop();
			notifyListeners(PlayerListener.STOPPED, new Long(getMediaTime()));
		}
	}

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("closed");
		}
	}

	private void notifyListeners(String event, Object eventData) {
		for (int i = 0; i < listeners.size(); i++) {
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, eventData);
		}
	}
}
