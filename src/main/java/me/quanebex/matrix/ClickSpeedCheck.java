/*
 * Tracks the spacing between a player's click packets and folds it into a smoothed deviation score
 * on the player's data. Each click packet goes through recordClick, which stores gaps of up to
 * 1000 ms; once 20 gaps are stored, updateDeviationAverage averages how far each gap is from 50 ms
 * and moves the shared clickDeviation a third of the way toward that average, then the gaps are
 * cleared.
 */
package me.quanebex.matrix;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import java.util.ArrayList;
import java.util.List;

public class ClickSpeedCheck extends Check {
    private long lastClickTime;
    private final List<Long> clickIntervals = new ArrayList<>(40);
    private long lastCheckTime;

    /**
     * Decodes a string whose characters were XORed from the end with two alternating keys.
     */
    public static String decode(String input) {
        char[] chars = new char[input.length()];
        int index = input.length() - 1;
        while (index >= 0) {
            chars[index] = (char) (input.charAt(index) ^ 95);
            index--;
            if (index < 0) break;
            chars[index] = (char) (input.charAt(index) ^ 35);
            index--;
        }
        return new String(chars);
    }

    public ClickSpeedCheck(PlayerData playerData) {
        super(playerData);
        this.setCheckType(CheckType.CLICK_SPEED);
    }

    /**
     * 更新整体平均偏差
     */
    private void updateDeviationAverage() {
        long timeSinceLastCheck = TimeUtil.currentTime() - this.lastCheckTime;
        this.lastCheckTime = TimeUtil.currentTime();
        // A batch finishing more than 2000 ms after the previous one is dropped, yet lastCheckTime
        // is still reset and the caller still clears the list.
        if (timeSinceLastCheck > 2000L) return;
        double total = 0D;
        for (long intervalMS : this.clickIntervals) {
            total += (double) Math.abs(intervalMS-50L);
        }
        total /= (double) this.clickIntervals.size();

        // Example: a deviation of 30 and a batch average of 12 gives 30 + (12 - 30) / 3 = 24.
        this.getPlayerData().clickDeviation += (total - this.getPlayerData().clickDeviation)/3.0D;
    }

    /**
     * 记录点击事件
     */
    private void recordClick() {
        long interval = System.currentTimeMillis() - this.lastClickTime;
        // A gap over 1000 ms only restarts timing, so pauses never enter the list.
        if (interval > 1000L) {
            this.lastClickTime = System.currentTimeMillis();
            return;
        }
        this.clickIntervals.add(interval);
        if (this.clickIntervals.size() >= 20) {
            this.updateDeviationAverage();
            this.clickIntervals.clear();
        }

        this.lastClickTime = System.currentTimeMillis();
    }


    @Override
    public boolean onPacketReceiving(PacketType packetType, PacketContainer packetContainer) {
        if (PacketUtil.isClickPacket(packetType)) {
            this.recordClick();
            return false;
        }
        return false;
    }
}
