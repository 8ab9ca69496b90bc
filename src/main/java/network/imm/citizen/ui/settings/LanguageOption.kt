/*
 * Pairs a language tag with that language's name in its own script.
 */
package network.imm.citizen.ui.settings

data class LanguageOption(val tag: String, val nativeName: String)
