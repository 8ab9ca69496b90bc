package network.imm.citizen.ui.kit

/** Tone presets for banners. */
enum class BannerKind { INFO, WARN, URGENT }
