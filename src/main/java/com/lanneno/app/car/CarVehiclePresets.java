package com.lanneno.app.car;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The vehicle classes the vehicle screen offers.
 *
 * <p>A class is a starting point, not a profile: choosing one writes every field at once, and each
 * can then be changed on its own in {@link CarVehicleDimensionsScreen}.
 */
final class CarVehiclePresets {

    /** id, label, heightM, widthM, lengthM, weightT, axleLoadT, hazmat */
    static final List<Preset> ALL = build();

    private CarVehiclePresets() {}

    private static List<Preset> build() {
        List<Preset> p = new ArrayList<>();
        // Dimensions are in metres and weights in tonnes, in the field order listed above ALL.
        p.add(new Preset("car", "Car", 1.6, 1.9, 4.8, 2.0, 1.0, false));
        p.add(new Preset("van", "Van", 2.4, 2.0, 5.5, 3.0, 1.5, false));
        p.add(new Preset("ute_trailer", "Ute and trailer", 2.6, 2.2, 9.0, 4.5, 2.0, false));
        p.add(new Preset("caravan", "Caravan or motorhome", 3.0, 2.3, 12.0, 4.5, 2.5, false));
        p.add(new Preset("small_rigid", "Small rigid truck", 3.2, 2.3, 6.5, 8.0, 5.0, false));
        p.add(new Preset("medium_rigid", "Medium rigid truck", 3.8, 2.5, 8.5, 15.0, 7.0, false));
        p.add(new Preset("heavy_rigid", "Heavy rigid truck", 4.3, 2.5, 12.5, 26.0, 9.0, false));
        p.add(new Preset("semi", "Semitrailer", 4.3, 2.5, 19.0, 42.5, 9.0, false));
        p.add(new Preset("b_double", "B-double", 4.6, 2.5, 26.0, 68.0, 9.0, false));
        // The list is unmodifiable, so callers can read the classes but never add or reorder them.
        return Collections.unmodifiableList(p);
    }

    /**
     * The id must match exactly and case-sensitively. A null or unknown id gives null.
     */
    static Preset byId(String id) {
        if (id == null) {
            return null;
        }
        for (Preset p : ALL) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null; // no preset with that id
    }

    static final class Preset {
        final String id;
        final String label;
        final double heightM;
        final double widthM;
        final double lengthM;
        final double weightT;
        final double axleLoadT;
        final boolean hazmat;

        Preset(String id, String label, double heightM, double widthM, double lengthM,
               double weightT, double axleLoadT, boolean hazmat) {
            this.id = id;
            this.label = label;
            this.heightM = heightM;
            this.widthM = widthM;
            this.lengthM = lengthM;
            this.weightT = weightT;
            this.axleLoadT = axleLoadT;
            this.hazmat = hazmat;
        }

        /**
         * The preset id is stored with the dimensions so the presets screen can mark it
         * "(current)". now stamps the write.
         */
        CarVehicleStore.Dims toDims(long now) {
            return new CarVehicleStore.Dims(heightM, widthM, lengthM, weightT, axleLoadT, hazmat, id, now);
        }
    }
}
