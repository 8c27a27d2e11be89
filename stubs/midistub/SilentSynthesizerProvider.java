/*
 * Stand-in for a sound device: a MIDI synthesizer that takes every message and sounds
 * nothing, so that the JDK's sequencer can play the game's music on a machine with no
 * audio line. Registered in META-INF/services.
 */
package midistub;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.spi.MidiDeviceProvider;
import java.util.ArrayList;
import java.util.List;

public final class SilentSynthesizerProvider extends MidiDeviceProvider {
  static final MidiDevice.Info INFO = new MidiDevice.Info("Silent Synthesizer", "stubs", "Takes MIDI messages and sounds nothing", "1.0") {
  };

  public MidiDevice.Info[] getDeviceInfo() {
    return new MidiDevice.Info[] {INFO};
  }

  public MidiDevice getDevice(MidiDevice.Info info) {
    if (info != INFO) {
      throw new IllegalArgumentException("not a device of this provider");
    }
    return new SilentSynthesizer();
  }

  static final class SilentSynthesizer implements Synthesizer {
    private final List<Receiver> receivers = new ArrayList<Receiver>();
    private boolean open;
    private final long openedAt = System.nanoTime();

    public MidiDevice.Info getDeviceInfo() {
      return INFO;
    }

    public void open() {
      open = true;
    }

    public void close() {
      open = false;
      for (Receiver r : new ArrayList<Receiver>(receivers)) {
        r.close();
      }
    }

    public boolean isOpen() {
      return open;
    }

    /**
     * Counts from construction and ignores open, where the MidiDevice contract has a device with
     * time-stamps start at zero when opened.
     */
    public long getMicrosecondPosition() {
      return (System.nanoTime() - openedAt) / 1000;
    }

    public int getMaxReceivers() {
      return -1;
    }

    public int getMaxTransmitters() {
      return 0;
    }

    public Receiver getReceiver() {
      Receiver r = new Receiver() {
        // Ignores messages even after close, where a closed Receiver is to throw
        // IllegalStateException.
        public void send(MidiMessage message, long timeStamp) {
        }

        public void close() {
          receivers.remove(this);
        }
      };
      receivers.add(r);
      return r;
    }

    public List<Receiver> getReceivers() {
      return new ArrayList<Receiver>(receivers);
    }

    public Transmitter getTransmitter() throws MidiUnavailableException {
      throw new MidiUnavailableException("a synthesizer has no transmitter");
    }

    public List<Transmitter> getTransmitters() {
      return new ArrayList<Transmitter>();
    }

    public int getMaxPolyphony() {
      return 0;
    }

    public long getLatency() {
      return 0;
    }

    /**
     * No channels, unlike the JDK's software synthesizer, which gives sixteen.
     */
    public MidiChannel[] getChannels() {
      return new MidiChannel[0];
    }

    public VoiceStatus[] getVoiceStatus() {
      return new VoiceStatus[0];
    }

    public boolean isSoundbankSupported(Soundbank soundbank) {
      return false;
    }

    public boolean loadInstrument(Instrument instrument) {
      return false;
    }

    public void unloadInstrument(Instrument instrument) {
    }

    public boolean remapInstrument(Instrument from, Instrument to) {
      return false;
    }

    public Soundbank getDefaultSoundbank() {
      return null;
    }

    public Instrument[] getAvailableInstruments() {
      return new Instrument[0];
    }

    public Instrument[] getLoadedInstruments() {
      return new Instrument[0];
    }

    public boolean loadAllInstruments(Soundbank soundbank) {
      return false;
    }

    public void unloadAllInstruments(Soundbank soundbank) {
    }

    public boolean loadInstruments(Soundbank soundbank, Patch[] patchList) {
      return false;
    }

    public void unloadInstruments(Soundbank soundbank, Patch[] patchList) {
    }
  }
}
