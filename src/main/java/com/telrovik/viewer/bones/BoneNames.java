package com.telrovik.viewer.bones;

import com.telrovik.viewer.bones.grow.BonePreset;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The anatomical vocabulary behind the bone menus.
 *
 * <p>
 * Each name belongs to a region and carries that region's {@link BonePreset}. A label that is already taken is
 * numbered.
 */
final class BoneNames {

    /** One entry of the menu.
     *
     * @param key a key in the messages
     * @param preset the preset of the entry's region
     * @param paired whether the entry is offered as a right and a left one
     */
    record Name(String key, BonePreset preset, boolean paired) {

        String text() {
            // The text is looked up on every call, so it always follows the current messages.
            return Messages.getString(key);
        }

        @Override
        public String toString() {
            return text();
        }
    }

    /** A group of menu entries under a region heading. */
    record Region(String key, List<Name> bones) {

        @Override
        public String toString() {
            return Messages.getString(key);
        }
    }

    /** The sides of a paired structure, whose messages take the structure for {@code %s}. */
    enum Side {
        RIGHT("side.right"),
        LEFT("side.left");

        final String key;

        Side(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            // The side alone, as the side menu shows it: the message with an empty structure.
            return String.format(Messages.getString(key), "").strip();
        }
    }

    /** The menu tree, by region. */
    static final List<Region> REGIONS = List.of(
            region("pelvis", BonePreset.PELVIS,
                paired("hipBone", "ilium", "ischium", "pubis", "acetabulum"), single("pelvis", "sacrum")),
            region("thigh", BonePreset.FEMUR, paired("femur", "femoralHead", "proximalFemur", "femoralShaft",
                "distalFemur", "greaterTrochanter")),
            region("knee", BonePreset.KNEE, paired("patella", "tibia", "proximalTibia")),
            region("leg", BonePreset.LEG, paired("tibialShaft", "distalTibia", "fibula", "medialMalleolus",
                "lateralMalleolus", "talus", "calcaneus", "navicular", "cuboid", "medialCuneiform",
                "intermediateCuneiform", "lateralCuneiform", "metatarsal1", "metatarsal2", "metatarsal3",
                "metatarsal4", "metatarsal5", "toePhalanges")),
            region("shoulder", BonePreset.SHOULDER, paired("clavicle", "scapula", "glenoid", "humerus",
                "humeralHead", "proximalHumerus", "humeralShaft")),
            region("arm", BonePreset.ARM, paired("distalHumerus", "radius", "radialHead", "distalRadius", "ulna",
                "olecranon")),
            region("hand", BonePreset.HAND, paired("scaphoid", "lunate", "triquetrum", "pisiform", "trapezium",
                "trapezoid", "capitate", "hamate", "metacarpal1", "metacarpal2", "metacarpal3", "metacarpal4",
                "metacarpal5", "fingerPhalanges")),
            region("spine", BonePreset.SPINE, single("c1", "c2", "c3", "c4", "c5", "c6", "c7", "t1", "t2", "t3",
                "t4", "t5", "t6", "t7", "t8", "t9", "t10", "t11", "t12", "l1", "l2", "l3", "l4", "l5",
                "coccyx")),
            region("chest", BonePreset.CHEST, single("sternum"), paired("rib")),
            region("other", BonePreset.OTHER, single("skull", "mandible", "other")));

    /** A group of bone ids that are either all paired or all single. */
    private record Ids(boolean paired, String... ids) {
    }

    private static Ids paired(String... ids) {
        return new Ids(true, ids);
    }

    private static Ids single(String... ids) {
        return new Ids(false, ids);
    }

    private static Region region(String id, BonePreset preset, Ids... groups) {
        List<Name> bones = new ArrayList<>();
        for (Ids group : groups) {
            for (String bone : group.ids()) {
                // Every entry of a region carries that region's preset; the key gets the "bone."
                // prefix.
                bones.add(new Name("bone." + bone, preset, group.paired()));
            }
        }
        // The region's list is an unmodifiable copy.
        return new Region("region." + id, List.copyOf(bones));
    }

    /** @return every entry, flattened in menu order */
    static List<Name> all() {
        // The order is region by region, then entry by entry, as in REGIONS.
        return REGIONS.stream().flatMap(r -> r.bones().stream()).toList();
    }

    /**
     * The segment label an entry writes.
     *
     * @param name the entry
     * @param side the side of a paired entry, or {@code null} for none
     * @param taken labels already in use, numbered if the plain label repeats
     */
    static String label(Name name, Side side, List<String> taken) {
        // A side is used only for a paired entry; a paired entry with no side, or a single entry
        // with one, gets the plain text.
        String base = name.paired() && side != null
            ? String.format(Messages.getString(side.key), lowerFirst(name.text())) : name.text();
        if (!taken.contains(base)) {
            return base;
        }
        // Numbering starts at 2 because the plain label is the first; with "Sacrum" and "Sacrum 2"
        // taken the result is "Sacrum 3", and a gap is filled first.
        int n = 2;
        while (taken.contains(base + " " + n)) {
            n++;
        }
        return base + " " + n;
    }

    /** @return every label the menu can write */
    static List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (Name name : all()) {
            if (name.paired()) {
                for (Side side : Side.values()) {
                    // With nothing taken, every label is the plain one, so numbered labels are
                    // never listed.
                    labels.add(label(name, side, List.of()));
                }
            } else {
                labels.add(name.text());
            }
        }
        return labels;
    }

    /**
     * Lower-cases the first letter when it is a capital followed by a small letter, so acronyms are kept.
     */
    static String lowerFirst(String text) {
        // "Femur" becomes "femur", while "CT", one-letter and empty text stay as they are.
        if (text.length() > 1 && Character.isUpperCase(text.charAt(0)) && Character.isLowerCase(text.charAt(1))) {
            // Locale.ROOT avoids locale-specific case rules, such as the Turkish dotted i.
            return text.substring(0, 1).toLowerCase(Locale.ROOT) + text.substring(1);
        }
        return text;
    }

    private BoneNames() {
    }
}
