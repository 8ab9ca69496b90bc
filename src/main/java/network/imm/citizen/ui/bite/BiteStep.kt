/*
 * Lists the bite flow's steps in order, from WASH to DONE.
 */
package network.imm.citizen.ui.bite

enum class BiteStep { WASH, INCIDENT, FACILITIES, FIRST_DOSE, DONE }
