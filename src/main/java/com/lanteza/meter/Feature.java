/*
 * Maps each constant to a fixed integer id and back again; a static SparseArray, built once when
 * the class loads, serves the reverse lookups in fromId.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum Feature {
	None(0),
	Pro(1),
	Activities(2),
	Announcements(3),
	Voices(4),
	MusicPlayer(5),
	RemoteControl(6),
	Sensors(7),
	Bikes(8),
	Shoes(9),
	StopDetection(10),
	WorkoutExplorer(11),
	Export(12),
	Plans(13),
	CalendarSync(14),
	Share(15),
	Facebook(16),
	Twitter(17),
	Dailymile(18),
	EmailUpdates(19),
	Strava(20),
	MyFitnessPal(21),
	Backup(22),
	Intervals(23),
	Lap(24),
	Targets(25),
	Zones(26),
	Competitors(27),
	Done(28),
	Support(29),
	GoogleMaps(30),
	MapHeading(31),
	Weather(32),
	Dashboards(33),
	KeyDashboard(34),
	UnlimitedVoices(35),
	Rflkt(36),
	Elite(37),
	Casio(38),
	Pedometer(39),
	SetupWelcomeFree(40),
	SetupWelcomeElite(41),
	SetupBuyElite(42),
	Notify(43),
	Today(44),
	Health(45),
	BarometricAltimeter(46),
	AppleWatch(47),
	Siri(48),
	Friends(49),
	TrimRun(50),
	ElevationLookup(51),
	News(52),
	Store(53),
	Help(54),
	Gauges(55);

	Feature(final int id) {
		this.id = id;
	}

	/**
	 * Returns null for an id with no constant, such as a negative id or one above 55, because
	 * SparseArray.get gives null for absent keys.
	 */
	static Feature fromId(final int id) {
		Feature result = featuresById.get(id);
		return result;
	}
	
	int getId() { return this.id; }

	private final int id;

	private static final SparseArray<Feature> featuresById;

	static {
		EnumSet<Feature> features = EnumSet.allOf(Feature.class);
		featuresById = new SparseArray<>();
		
		for (Feature feature : features) {
			// Keeps the first constant met for an id, so a duplicate id would resolve to the
			// earlier constant.
			if (featuresById.get(feature.getId()) == null) {
				featuresById.put(feature.getId(), feature);
			}
		}
	}
}
