/*
 * Keeps one throttle setting used for all throttled connections, a flag and host list for limiting
 * throttling to chosen hosts, and the user's presets, beside a fixed list of built-in presets.
 * Choosing a preset copies its values into the single global setting object through configure, so
 * that object keeps its identity while its values change. The bandwidth, latency and other getters
 * read through to that global setting. ThrottleSetting holds ten values, ThrottlePreset adds a
 * name, and ThrottleHost pairs a Location with an enabled flag.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.net.ClientSSLCertificateEntry;
import com.xk72.net.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Throttling: the bandwidth, latency and reliability of a simulated network, whether it applies
 * to all hosts or only to the selected ones, and the user's own presets.
 */
@XStreamAlias("throttlingConfiguration")
public class ThrottlingConfiguration extends AbstractConfiguration {

	/**
	 * The built-in presets, offered before the user's own.
	 */
	public static final List<PermanentThrottlePreset> PRESETS = Collections.unmodifiableList(Arrays.asList(
			new PermanentThrottlePreset("56 kbps Modem", 56, 48, 95, 95, 200, 100, 576),
			new PermanentThrottlePreset("256 kbps ISDN/DSL", 256, 64, 95, 95, 100, 100, 1500),
			new PermanentThrottlePreset("512 kbps ISDN/DSL", 512, 128, 95, 95, 80, 100, 1500),
			new PermanentThrottlePreset("2 Mbps ADSL", 2048, 256, 95, 95, 60, 100, 1500),
			new PermanentThrottlePreset("8 Mbps ADSL2", 8192, 1024, 95, 95, 40, 100, 1500),
			new PermanentThrottlePreset("16 Mbps ADSL2+", 16384, 1024, 95, 95, 30, 100, 1500),
			new PermanentThrottlePreset("32 Mbps VDSL", 32768, 5120, 95, 95, 20, 100, 1500),
			new PermanentThrottlePreset("32 Mbps Fibre", 32768, 5120, 95, 95, 5, 100, 1500),
			new PermanentThrottlePreset("100 Mbps Fibre", 102400, 51200, 95, 95, 5, 100, 1500),
			new PermanentThrottlePreset("3G", 1024, 256, 95, 95, 150, 100, 1500),
			new PermanentThrottlePreset("4G", 16384, 8192, 95, 95, 50, 100, 1500)));

	private ThrottleSetting globalThrottleSetting = new ThrottleSetting();
	private boolean selectedHosts;
	private ThrottleHosts hosts = new ThrottleHosts();
	private List<ThrottlePreset> customPresets = new ArrayList<>();

	public ThrottlingConfiguration() {
		// PRESETS.get(3) is the fourth entry, 2 Mbps ADSL: 2048 kbps down, 256 up, 95 percent use
		// each way, 60 ms latency, reliability 100 and MTU 1500; stability and the two quality
		// values keep their default of 100.
		globalThrottleSetting.configure(PRESETS.get(3));
	}

	/**
	 * Replaces fields left null by a stored configuration with the defaults a new instance has;
	 * the list is checked on its own because the hosts object can be present while its list is
	 * null.
	 */
	void init() {
		if (globalThrottleSetting == null) {
			globalThrottleSetting = new ThrottleSetting();
			globalThrottleSetting.configure(PRESETS.get(3));
		}
		if (hosts == null) {
			hosts = new ThrottleHosts();
		}
		if (hosts.getList() == null) {
			hosts.setList(new ArrayList<>());
		}
		if (customPresets == null) {
			customPresets = new ArrayList<>();
		}
	}

	/**
	 * Takes over the values of the setting as the ones used for all throttled connections.
	 */
	public void configure(ThrottleSetting setting) {
		// Copies the values instead of keeping the argument, so later edits to a preset do not
		// reach the global setting.
		globalThrottleSetting.configure(setting);
		// The old value is passed as null because the global object was changed in place and would
		// otherwise be both the old and the new value.
		firePropertyChange("globalThrottleSetting", null, globalThrottleSetting);
	}

	/**
	 * The values used for all throttled connections.
	 */
	public ThrottleSetting getGlobalThrottleSetting() {
		// The live object: changing it through its own setters changes the throttle values without
		// any property change being fired.
		return globalThrottleSetting;
	}

	public double getBandwidthDown() {
		// These getters read the global setting on every call and cache nothing, so they follow
		// any configure call at once.
		return globalThrottleSetting.getBandwidthDown();
	}

	public double getBandwidthUp() {
		return globalThrottleSetting.getBandwidthUp();
	}

	public int getUtilisationDown() {
		return globalThrottleSetting.getUtilisationDown();
	}

	public int getUtilisationUp() {
		return globalThrottleSetting.getUtilisationUp();
	}

	public int getLatency() {
		return globalThrottleSetting.getLatency();
	}

	public int getReliability() {
		return globalThrottleSetting.getReliability();
	}

	public int getMtu() {
		return globalThrottleSetting.getMtu();
	}

	public int getStability() {
		return globalThrottleSetting.getStability();
	}

	public int getLowQuality() {
		return globalThrottleSetting.getLowQuality();
	}

	public int getHighQuality() {
		return globalThrottleSetting.getHighQuality();
	}

	/**
	 * Whether only the hosts in {@link #getHosts()} are throttled.
	 */
	public boolean isSelectedHosts() {
		return selectedHosts;
	}

	public void setSelectedHosts(boolean selectedHosts) {
		boolean old = this.selectedHosts;
		this.selectedHosts = selectedHosts;
		firePropertyChange("selectedHosts", old, selectedHosts);
	}

	public ThrottleHosts getHosts() {
		// Returns the live hosts object; edits to its list fire no property change from this
		// class.
		return hosts;
	}

	public List<ThrottlePreset> getCustomPresets() {
		return customPresets;
	}

	public void setCustomPresets(List<ThrottlePreset> customPresets) {
		List<ThrottlePreset> old = this.customPresets;
		this.customPresets = customPresets;
		firePropertyChange("customPresets", old, customPresets);
	}

	/**
	 * The values of a throttled network.
	 */
	@XStreamAlias("throttleSetting")
	public static class ThrottleSetting {

		/** Download bandwidth in kbps. */
		private double bandwidthDown;
		/** Upload bandwidth in kbps. */
		private double bandwidthUp;
		/** Share of the download bandwidth used, in percent. */
		private int utilisationDown = 100;
		/** Share of the upload bandwidth used, in percent. */
		private int utilisationUp = 100;
		/** Round-trip delay in ms. */
		private int latency;
		/** Chance in percent that a connection is not dropped. */
		private int reliability = 100;
		/** Largest packet in bytes. */
		private int mtu = 1500;
		/** Chance in percent that the connection stays at full quality. */
		private int stability = 100;
		/** Lowest quality in percent while unstable. */
		private int lowQuality = 100;
		/** Highest quality in percent while unstable. */
		private int highQuality = 100;

		public double getBandwidthDown() {
			return bandwidthDown;
		}

		public void setBandwidthDown(double bandwidthDown) {
			this.bandwidthDown = bandwidthDown;
		}

		public double getBandwidthUp() {
			return bandwidthUp;
		}

		public void setBandwidthUp(double bandwidthUp) {
			this.bandwidthUp = bandwidthUp;
		}

		public int getUtilisationDown() {
			return utilisationDown;
		}

		public void setUtilisationDown(int utilisationDown) {
			this.utilisationDown = utilisationDown;
		}

		public int getUtilisationUp() {
			return utilisationUp;
		}

		public void setUtilisationUp(int utilisationUp) {
			this.utilisationUp = utilisationUp;
		}

		public int getLatency() {
			return latency;
		}

		public void setLatency(int latency) {
			this.latency = latency;
		}

		public int getReliability() {
			return reliability;
		}

		public void setReliability(int reliability) {
			this.reliability = reliability;
		}

		public int getMtu() {
			return mtu;
		}

		public void setMtu(int mtu) {
			this.mtu = mtu;
		}

		public int getStability() {
			return stability;
		}

		public void setStability(int stability) {
			this.stability = stability;
		}

		public int getLowQuality() {
			return lowQuality;
		}

		public void setLowQuality(int lowQuality) {
			this.lowQuality = lowQuality;
		}

		public int getHighQuality() {
			return highQuality;
		}

		public void setHighQuality(int highQuality) {
			this.highQuality = highQuality;
		}

		/**
		 * Copies all ten values field by field; a preset's name is not a ThrottleSetting field and
		 * is not copied.
		 */
		void configure(ThrottleSetting setting) {
			bandwidthDown = setting.bandwidthDown;
			bandwidthUp = setting.bandwidthUp;
			utilisationDown = setting.utilisationDown;
			utilisationUp = setting.utilisationUp;
			latency = setting.latency;
			reliability = setting.reliability;
			mtu = setting.mtu;
			stability = setting.stability;
			lowQuality = setting.lowQuality;
			highQuality = setting.highQuality;
		}

		/**
		 * Whether both hold the same values.
		 */
		public boolean contentEquals(ThrottleSetting other) {
			// Double.compare treats two NaN bandwidths as equal and 0.0 and -0.0 as different,
			// unlike ==. A preset's name is not compared, so a setting matches any preset holding
			// the same numbers; other must not be null.
			return Double.compare(bandwidthDown, other.bandwidthDown) == 0
					&& Double.compare(bandwidthUp, other.bandwidthUp) == 0
					&& utilisationDown == other.utilisationDown
					&& utilisationUp == other.utilisationUp
					&& latency == other.latency
					&& reliability == other.reliability
					&& mtu == other.mtu
					&& stability == other.stability
					&& lowQuality == other.lowQuality
					&& highQuality == other.highQuality;
		}
	}

	/**
	 * A named throttle setting, offered in the presets list.
	 */
	@XStreamAlias("throttlePreset")
	public static class ThrottlePreset extends ThrottleSetting {

		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			// Gives null when no name has been set.
			return name;
		}
	}

	/**
	 * A built-in preset, which cannot be removed.
	 */
	public static class PermanentThrottlePreset extends ThrottlePreset {

		/**
		 * Sets only the first eight values; stability, lowQuality and highQuality keep their
		 * default of 100 from ThrottleSetting.
		 */
		PermanentThrottlePreset(String name, double bandwidthDown, double bandwidthUp, int utilisationDown, int utilisationUp, int latency, int reliability, int mtu) {
			setName(name);
			setBandwidthDown(bandwidthDown);
			setBandwidthUp(bandwidthUp);
			setUtilisationDown(utilisationDown);
			setUtilisationUp(utilisationUp);
			setLatency(latency);
			setReliability(reliability);
			setMtu(mtu);
		}
	}

	/**
	 * A host that is throttled when only the selected hosts are.
	 */
	@XStreamAlias("throttleHost")
	public static class ThrottleHost implements ClientSSLCertificateEntry, Cloneable {

		private Location location;
		private boolean enabled;

		public ThrottleHost(Location location, boolean enabled) {
			this.location = location;
			this.enabled = enabled;
		}

		@Override
		public Location getLocation() {
			return location;
		}

		public void setLocation(Location location) {
			this.location = location;
		}

		@Override
		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		@Override
		public ThrottleHost clone() {
			try {
				// A shallow copy: the clone shares the same Location object with the original, and
				// only the enabled flag is independent. The catch cannot be reached because the
				// class implements Cloneable.
				return (ThrottleHost) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e);
			}
		}
	}

	/**
	 * The list of selected hosts.
	 */
	public static class ThrottleHosts {

		private List<ThrottleHost> list = new ArrayList<>();

		public List<ThrottleHost> getList() {
			return list;
		}

		public void setList(List<ThrottleHost> list) {
			// Keeps the list passed in, not a copy.
			this.list = list;
		}
	}
}
