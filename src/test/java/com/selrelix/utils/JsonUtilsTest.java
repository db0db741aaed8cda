package com.selrelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrelix.SelreLixActivity;
import com.selrelix.models.FhFootprint;
import com.selrelix.models.FhIntent;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    // Kept as the JVM loads it, so its constant stays final as on a device.
    @DoNotInstrument
    public static class Details {
        public static final String KIND = "details";
        public Map<String, Object> values;
    }

    @Test
    public void readsNestedObjectsAndBigDecimalsExactly() throws Exception {
        FhIntent intent = JsonUtils.objectFromJson(new JSONObject(
                "{\"id\":\"i-1\",\"expiresAt\":1765000000000,\"used\":true,"
                        + "\"location\":{\"id\":\"loc-1\",\"latitude\":40.7583,\"value\":0.1,\"footprints\":3,\"distance\":0}}"),
                FhIntent.class);

        assertEquals("i-1", intent.id);
        assertEquals(1765000000000L, intent.expiresAt);
        assertTrue(intent.used);
        assertEquals("loc-1", intent.location.id);
        assertEquals(40.7583, intent.location.latitude, 0);
        assertEquals(new BigDecimal("0.1"), intent.location.value);
        assertEquals(3, intent.location.footprints);
        // A whole number fits a boxed Double field.
        assertEquals(0.0, intent.location.distance, 0);
        // Fields the JSON leaves out keep their constructor values.
        assertEquals(BigDecimal.ZERO, intent.location.maxValue);
    }

    @Test
    public void writesListsThatReadBackAsTypedElements() throws Exception {
        SelreLixActivity.UnprocessedRewards rewards = new SelreLixActivity.UnprocessedRewards();
        SelreLixActivity.Reward reward = new SelreLixActivity.Reward();
        reward.type = "coin";
        reward.amount = 25;
        reward.rate = 100;
        reward.footprint = new FhFootprint();
        reward.footprint.locationId = "loc-1";
        reward.footprint.value = new BigDecimal("0.25");
        rewards.rewards.add(reward);

        JSONObject json = JsonUtils.objectToJson(rewards);
        // Null fields are left out.
        assertFalse(json.getJSONArray("rewards").getJSONObject(0).has("typePlural"));

        SelreLixActivity.UnprocessedRewards read = JsonUtils.objectFromJson(new JSONObject(json.toString()),
                SelreLixActivity.UnprocessedRewards.class);
        SelreLixActivity.Reward readReward = read.rewards.get(0);
        assertEquals(reward.id, readReward.id);
        assertEquals(25, readReward.amount);
        assertEquals(100, readReward.rate, 0);
        assertEquals("loc-1", readReward.footprint.locationId);
        assertEquals(0, new BigDecimal("0.25").compareTo(readReward.footprint.value));
    }

    @Test
    public void writesMapsThatReadBackPastConstants() throws Exception {
        Details details = new Details();
        details.values = Map.of("field", "email");

        Details read = JsonUtils.objectFromJson(new JSONObject(JsonUtils.objectToJson(details).toString()), Details.class);
        assertEquals(Map.of("field", "email"), read.values);
    }
}
