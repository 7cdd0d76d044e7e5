/*
 * Holds the fixed catalogue of POI kind strings for the car surface, built once in a static
 * initializer. Every kind goes into ALL with a label and a group. The 20 supported kinds also get
 * a glyph key and a reader screen name, while the two suppressed kinds instead get a reason in
 * SUPPRESSED and are left out of SUPPORTED. The collections are filled as locals and then exposed
 * only as unmodifiable views, and known and supported are the lookups against them.
 */
package com.lanneno.app.car;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Registry of POI kinds for the car surface: which are shown, how they are
 * labelled, drawn and grouped, and which are withheld and why.
 */
final class CarPoiKinds {
    /** Version of this registry. */
    static final int REGISTRY_VERSION = 2;

    /** Every known kind, including the suppressed ones. */
    static final Set<String> ALL;

    /** Kinds the car supports. */
    static final Set<String> SUPPORTED;

    /** Recognised kinds withheld from the car, with the reason. */
    static final Map<String, String> SUPPRESSED;

    /** Human-readable label per kind. */
    static final Map<String, String> LABEL;

    /** Glyph key per supported kind. */
    static final Map<String, String> GLYPH;

    /** Reader screen per supported kind. */
    static final Map<String, String> READER;

    /** Group per kind, such as "fuel", "rest" or "hazard". */
    static final Map<String, String> GROUP;

    /** Kinds marked for navigation. */
    static final Set<String> NAVIGATION;

    static {
        // Entries are gathered in local collections and published only at the end of the block, so
        // each final field is assigned once, after all entries are in place.
        Set<String> all = new HashSet<>();
        Set<String> supported = new HashSet<>();
        Map<String, String> suppressed = new HashMap<>();
        Map<String, String> label = new HashMap<>();
        Map<String, String> glyph = new HashMap<>();
        Map<String, String> reader = new HashMap<>();
        Map<String, String> group = new HashMap<>();
        Set<String> nav = new HashSet<>();

        // Fuel and charging.
        all.add("fuel_station"); label.put("fuel_station", "Servo"); group.put("fuel_station", "fuel");
        // Glyph keys are short names and can differ from the kind itself: fuel_station maps to
        // fuel, and ev_charger maps to ev.
        supported.add("fuel_station"); glyph.put("fuel_station", "fuel");
        // Fuel stations have their own reader screen, while every other non-hazard kind except
        // low_bridge uses CarNearbyAround.
        reader.put("fuel_station", "CarFuelAround");

        all.add("ev_charger"); label.put("ev_charger", "EV charging"); group.put("ev_charger", "fuel");
        supported.add("ev_charger"); glyph.put("ev_charger", "ev");
        reader.put("ev_charger", "CarNearbyAround");

        all.add("rest_area"); label.put("rest_area", "Rest area"); group.put("rest_area", "rest");
        supported.add("rest_area"); glyph.put("rest_area", "rest");
        // Only rest_area, truck_parking and weigh_station are added to the navigation set.
        reader.put("rest_area", "CarNearbyAround"); nav.add("rest_area");

        all.add("truck_parking"); label.put("truck_parking", "Truck parking"); group.put("truck_parking", "parking");
        supported.add("truck_parking"); glyph.put("truck_parking", "truck_parking");
        reader.put("truck_parking", "CarNearbyAround"); nav.add("truck_parking");

        all.add("weigh_station"); label.put("weigh_station", "Weigh station"); group.put("weigh_station", "truck");
        supported.add("weigh_station"); glyph.put("weigh_station", "weighbridge");
        reader.put("weigh_station", "CarNearbyAround"); nav.add("weigh_station");

        all.add("truck_repair"); label.put("truck_repair", "Truck repair"); group.put("truck_repair", "truck");
        supported.add("truck_repair"); glyph.put("truck_repair", "repair");
        reader.put("truck_repair", "CarNearbyAround");

        all.add("truck_wash"); label.put("truck_wash", "Truck wash"); group.put("truck_wash", "truck");
        supported.add("truck_wash"); glyph.put("truck_wash", "wash");
        reader.put("truck_wash", "CarNearbyAround");

        all.add("parking"); label.put("parking", "Parking"); group.put("parking", "parking");
        supported.add("parking"); glyph.put("parking", "parking");
        reader.put("parking", "CarNearbyAround");

        all.add("toilet"); label.put("toilet", "Toilets"); group.put("toilet", "rest");
        supported.add("toilet"); glyph.put("toilet", "toilet");
        reader.put("toilet", "CarNearbyAround");

        all.add("water"); label.put("water", "Drinking water"); group.put("water", "rest");
        supported.add("water"); glyph.put("water", "water");
        reader.put("water", "CarNearbyAround");

        all.add("dump_point"); label.put("dump_point", "Dump point"); group.put("dump_point", "rest");
        supported.add("dump_point"); glyph.put("dump_point", "dump_point");
        reader.put("dump_point", "CarNearbyAround");

        // Restrictions.
        all.add("low_bridge"); label.put("low_bridge", "Too low for you"); group.put("low_bridge", "restriction");
        // low_bridge is in the restriction group, whereas the kind named restriction below is
        // grouped as a hazard.
        supported.add("low_bridge"); glyph.put("low_bridge", "low_bridge");
        reader.put("low_bridge", "CarBridges");

        // Hazards.
        all.add("closure"); label.put("closure", "Road closed"); group.put("closure", "hazard");
        // Every kind in the hazard group shares the CarRoadHazards reader.
        supported.add("closure"); glyph.put("closure", "closure");
        reader.put("closure", "CarRoadHazards");

        all.add("roadwork"); label.put("roadwork", "Roadworks"); group.put("roadwork", "hazard");
        supported.add("roadwork"); glyph.put("roadwork", "roadwork");
        reader.put("roadwork", "CarRoadHazards");

        all.add("incident"); label.put("incident", "Crash or incident"); group.put("incident", "hazard");
        supported.add("incident"); glyph.put("incident", "incident");
        reader.put("incident", "CarRoadHazards");

        all.add("flood"); label.put("flood", "Flooding"); group.put("flood", "hazard");
        supported.add("flood"); glyph.put("flood", "flood");
        reader.put("flood", "CarRoadHazards");

        all.add("restriction"); label.put("restriction", "Load restriction"); group.put("restriction", "hazard");
        supported.add("restriction"); glyph.put("restriction", "restriction");
        reader.put("restriction", "CarRoadHazards");

        all.add("alpine"); label.put("alpine", "Alpine conditions"); group.put("alpine", "hazard");
        supported.add("alpine"); glyph.put("alpine", "alpine");
        reader.put("alpine", "CarRoadHazards");

        all.add("event"); label.put("event", "Event"); group.put("event", "hazard");
        supported.add("event"); glyph.put("event", "event");
        reader.put("event", "CarRoadHazards");

        all.add("unclassified_hazard"); label.put("unclassified_hazard", "Unclassified hazard");
        group.put("unclassified_hazard", "hazard");
        // unclassified_hazard uses the glyph key hazard, while each other hazard kind's key equals
        // its own name.
        supported.add("unclassified_hazard"); glyph.put("unclassified_hazard", "hazard");
        reader.put("unclassified_hazard", "CarRoadHazards");

        // Suppressed kinds, each with its reason.
        all.add("safety_camera"); label.put("safety_camera", "Safety camera");
        // Suppressed kinds get a label and a group like the rest, so known accepts them. They get
        // no glyph or reader entry and no place in SUPPORTED.
        group.put("safety_camera", "enforcement");
        // The reason is free text kept as the map value, and neither method in this class reads
        // it.
        suppressed.put("safety_camera",
                "652 of the 1,147 cameras record no enforcement type. A car pin "
                        + "that cannot say what it warns of invites a glance at a mark "
                        + "with no meaning, which is the driver distraction the templates "
                        + "exist to prevent. Revisit when the typed share is the majority "
                        + "or the untyped pins can be labelled on the surface without text.");

        all.add("road_report"); label.put("road_report", "Driver report");
        group.put("road_report", "community");
        suppressed.put("road_report",
                "Unverified community reports (crash, police, roadworks) with votes. "
                        + "The car shows official feeds only until a moderation and "
                        + "freshness policy exists for what a driver sees without being "
                        + "able to read the votes.");

        // These are views over the locals, and no other reference to the locals is kept, so the
        // registry cannot change after class initialisation.
        ALL = Collections.unmodifiableSet(all);
        SUPPORTED = Collections.unmodifiableSet(supported);
        SUPPRESSED = Collections.unmodifiableMap(suppressed);
        LABEL = Collections.unmodifiableMap(label);
        GLYPH = Collections.unmodifiableMap(glyph);
        READER = Collections.unmodifiableMap(reader);
        GROUP = Collections.unmodifiableMap(group);
        NAVIGATION = Collections.unmodifiableSet(nav);
    }

    private CarPoiKinds() {}

    /** True for any registered kind, supported or suppressed. */
    static boolean known(String wire) {
        // For example, safety_camera is known but not supported, and null is neither.
        return wire != null && ALL.contains(wire);
    }

    static boolean supported(String wire) {
        // True only for the 20 kinds that have glyph and reader entries, so suppressed kinds
        // return false here.
        return wire != null && SUPPORTED.contains(wire);
    }
}
