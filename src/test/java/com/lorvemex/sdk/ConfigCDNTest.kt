/*
 * Tests how ConfigCDN.ToInApp.resolveInApp turns decoded JSON into a Selected value for a given
 * roll. The expected results show picked settings merged over common, with later groups winning.
 */
package com.lorvemex.sdk

import com.lorvemex.sdk.ConfigCDN.PropertyId
import com.lorvemex.sdk.ConfigCDN.Selected
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals

class ConfigCDNTest {
    /**
     * Staging has no propertyId.
     */
    private val configs =
        """{"production":{"propertyId":"P1","settings":{"a":1,"c":1}},"staging":{"settings":{"a":2}}}"""

    /**
     * Common is always {"a":0,"b":0}; only the distributions and additional configs change.
     */
    private fun decode(distributions: String, configs: String = this.configs) =
        Json.decodeFromString<ConfigCDN.ToInApp>(
            """{"common":{"a":0,"b":0},"additionalConfigsDistributions":$distributions,"additionalConfigs":$configs}""",
        )

    private fun selected(propertyId: String?, settings: String) =
        Result.Success(Selected(propertyId?.let(::PropertyId), Json.parseToJsonElement(settings).jsonObject))

    @Test
    fun resolvesWeightedPicksOverCommon() {
        val both = """{"production":{"propertyId":"P1","settings":{"a":1,"c":1}},"staging":{"propertyId":"P2","settings":{"a":2}}}"""
        val config = decode(
            """[[{"name":"staging","weight":1},{"name":"production","weight":3}],""" +
                """[{"name":"production","weight":1},{"name":"staging","weight":3}]]""",
            both,
        )
        // Only production supplies c, and only staging supplies a:2 and P2, so both groups' picks
        // are merged and staging's values win.
        assertEquals(selected("P2", """{"a":2,"b":0,"c":1}"""), config.resolveInApp(0.5))
    }

    @Test
    fun missingAdditionalConfigFailsWithEarliestName() {
        val config = decode(
            """[[{"weight":1},{"name":"staging","weight":1}],[{"name":"production","weight":1}]]""",
            "{}",
        )
        // Both rolls fail naming staging, the first listed name, even though production is missing
        // too.
        for (roll in listOf(0.0, 0.99)) {
            assertEquals(
                Result.Failure(ConfigCDN.ResolutionError.MissingDistributionEntry("staging")),
                config.resolveInApp(roll),
            )
        }
    }

    @Test
    fun pickRules() {
        val pair = """[[{"name":"production","weight":1},{"name":"staging","weight":1}]]"""
        // A roll of 1.0 lands on the last entry; staging lacks a propertyId, so it is null.
        assertEquals(selected(null, """{"a":2,"b":0}"""), decode(pair).resolveInApp(1.0))
        val nameless = """[[{"weight":1},{"name":"production","weight":1}]]"""
        // The nameless pick adds nothing, so common is left as it is.
        assertEquals(selected(null, """{"a":0,"b":0}"""), decode(nameless).resolveInApp(0.2))
    }

    @Test
    fun mergeRules() {
        val groups = """[[{"name":"production","weight":1}],[{"name":"staging","weight":1}]]"""
        // Staging overrides a, while production's P1 stays because staging sets no propertyId.
        assertEquals(selected("P1", """{"a":2,"b":0,"c":1}"""), decode(groups).resolveInApp(0.3))
        val plain = Json.decodeFromString<ConfigCDN.ToInApp>("""{"common":{"a":0}}""")
        // With no distributions, the result is common alone.
        assertEquals(selected(null, """{"a":0}"""), plain.resolveInApp(0.3))
    }
}
