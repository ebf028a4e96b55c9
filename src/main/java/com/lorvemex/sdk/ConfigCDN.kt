package com.lorvemex.sdk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Schema and resolver for the SDK's CDN-served config.
 *
 * [ToInApp] holds the common settings plus optional additional configs and
 * their weighted distributions. It picks additional configs with a roll and
 * merges them into the common settings.
 */
object ConfigCDN {

    @Serializable
    class ToInApp(
        @SerialName("common")
        val settings: Settings,
        val additionalConfigsDistributions: List<List<AdditionalConfigsDistributionEntry>>? = null,
        val additionalConfigs: Map<String, AdditionalConfig>? = null,
    ) {

        /**
         * Resolve the effective config. Picks one additional config per
         * distribution group using [roll], then merges the picks over
         * [settings] from left to right, so a later group wins on any field
         * both set. With no distributions, [settings] is returned unchanged.
         * A name without a matching additional config yields a failure
         * instead of throwing.
         */
        fun resolveInApp(roll: Double): Result<Selected, ResolutionError> {
            // Absent distributions or configs count as empty.
            val distributions = additionalConfigsDistributions ?: emptyList()
            val configs = additionalConfigs ?: emptyMap()

            // Every name referenced by any group must have an additional
            // config. This is checked up front for all groups, so the first
            // missing name fails resolution whatever the roll.
            val referenced =
                distributions.flatMap { group -> group.mapNotNull { it.name?.value } }.toSet()
            // toSet keeps first-seen order, so the reported name is the earliest missing one in
            // group order.
            val missing = referenced.firstOrNull { it !in configs.keys }
            if (missing != null) {
                return Result.Failure(ResolutionError.MissingDistributionEntry(missing))
            }

            // Each group is drawn with the same roll against its own entries.
            // An entry without a name still counts its weight; if the roll
            // lands on it, the group picks nothing.
            val picks = distributions.mapNotNull { group ->
                // Cumulative roll scaled to the group's total weight: the
                // first entry whose cumulative weight exceeds it is picked.
                // If none does, fall back to the last entry's name.
                val total = group.sumOf { it.weight }
                var cumulative = 0.0
                var picked: String? = null
                // This flag is separate from picked because landing on a nameless entry also
                // leaves picked null. Without it, that case would be indistinguishable from
                // landing on nothing and would wrongly fall back to the last name.
                var found = false
                for (entry in group) {
                    cumulative += entry.weight
                    // The roll is scaled by the group's total weight, so roll is expected in [0,
                    // 1). For weights 1 and 3 with roll 0.5, the scaled value is 2: cumulative 1
                    // does not exceed it, cumulative 4 does, so the second entry is picked. The
                    // strict less-than means a roll of exactly 1.0 lands on no entry.
                    if (roll * total < cumulative) {
                        picked = entry.name?.value
                        found = true
                        break
                    }
                }
                // The fallback covers a roll at or above 1. An empty group has no last entry and
                // yields null, so mapNotNull drops it.
                if (!found) group.lastOrNull()?.name?.value else picked
            }

            // Merge each pick into the settings rather than replacing them.
            // The last pick that carries a [PropertyId] wins; none leaves it
            // null.
            var resolved = settings
            var propertyId: PropertyId? = null
            for (name in picks) {
                // Validated above, so this is normally non-null.
                val piece =
                    configs[name] ?: return Result.Failure(
                        ResolutionError.MissingAdditionalConfig(
                            name,
                        ),
                    )
                // The result's PropertyId comes only from additional configs, never from the
                // common settings.
                piece.propertyId?.let { propertyId = it }
                resolved = resolved.merge(piece.settings)
            }
            return Result.Success(Selected(propertyId, resolved))
        }
    }

    @Serializable
    class AdditionalConfigsDistributionEntry(
        val name: AdditionalConfigsDistributionEntryName? = null,
        val weight: Double,
    )

    @Serializable
    enum class AdditionalConfigsDistributionEntryName(val value: String) {
        /**
         * The value string is the key looked up in additionalConfigs, so it must match the config
         * map's keys.
         */
        @SerialName("production") Production("production"),
        @SerialName("staging") Staging("staging"),
    }

    /** An additional config: the settings it merges in and an optional [PropertyId]. */
    @Serializable
    class AdditionalConfig(
        val propertyId: PropertyId? = null,
        val settings: Settings,
    )

    /** The property id an additional config carries; a plain string in JSON. */
    @Serializable
    @JvmInline
    value class PropertyId(val value: String)

    /** The resolved config: the last picked [PropertyId], if any, and the merged settings. */
    data class Selected(
        val propertyId: PropertyId?,
        val settings: Settings,
    )

    /** Why [ToInApp.resolveInApp] could not resolve a config. */
    sealed class ResolutionError {
        /** A distribution entry names [name], but no additional config has that key. */
        data class MissingDistributionEntry(val name: String) : ResolutionError()

        /** A picked [name] has no additional config. */
        data class MissingAdditionalConfig(val name: String) : ResolutionError()
    }
}

/** The settings object exactly as the CDN config holds it. */
typealias Settings = JsonObject

/**
 * Returns new settings in which each top-level field of [other] replaces the same field, and the
 * fields only this one has stay.
 */
fun Settings.merge(other: Settings): Settings = JsonObject(this + other)
