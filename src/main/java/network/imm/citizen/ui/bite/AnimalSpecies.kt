package network.imm.citizen.ui.bite

import androidx.annotation.StringRes

import network.imm.citizen.R

/**
 * The exposure species: the [wire] value stays fixed, and only the
 * [labelRes] follows the locale.
 */
enum class AnimalSpecies(val wire: String, @StringRes val labelRes: Int) {
    /**
     * The wire strings equal the constant names, but they are separate values, so renaming a
     * constant does not change what is sent.
     */
    DOG("DOG", R.string.animal_dog),
    CAT("CAT", R.string.animal_cat),
    MONKEY("MONKEY", R.string.animal_monkey),
    BAT("BAT", R.string.animal_bat),
    CATTLE("CATTLE", R.string.animal_cattle),
    RODENT("RODENT", R.string.animal_rodent),
    OTHER("OTHER", R.string.animal_other),
}
