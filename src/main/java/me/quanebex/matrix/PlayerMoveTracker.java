/*
 * Keeps a short per-player history of recent move destinations, each with a timestamp, for other
 * code to read. The constructor registers this listener with the plugin. Each move event appends a
 * copy of the destination and drops the oldest entry once more than 15 are stored. Quitting
 * discards the player's history. Lookups return the stored queue for a tracked player, or a new
 * empty deque that is not stored.
 */
package me.quanebex.matrix;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerMoveTracker implements Listener {
	private Map<UUID,Queue<MovePos>> history = HistoryStore.newMap();
	private static final int HISTORY_LIMIT = 15;
	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		history.remove(event.getPlayer().getUniqueId());
	}
	public Queue<MovePos> getHistory(Player player){
		// The returned queue is the stored one, so changes a caller makes to it also change the
		// history.
		return history.containsKey(player.getUniqueId())?history.get(player.getUniqueId()):new ArrayDeque<>();
	}
	/**
	 * LOWEST runs before the other priorities, so the destination is recorded even if a later
	 * handler cancels the move.
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onPlayerMove(PlayerMoveEvent event) {
		Location to=event.getTo();
		Player player=event.getPlayer();
		if(to==null)return;
		Queue<MovePos> playerQueue;
		playerQueue=history.get(player.getUniqueId());
		if(playerQueue==null){
			playerQueue=new ArrayDeque<>();
			history.put(player.getUniqueId(), playerQueue);
		}
		playerQueue.add(new MovePos(LocationUtil.copy(to), TimeUtil.currentTime()));
		// keep only the most recent positions
		if(playerQueue.size()>HISTORY_LIMIT){
			// Only one entry is added per event, so one poll brings the size back to 15; for
			// example, the 16th position evicts the first.
			playerQueue.poll();
		}
	}
	public PlayerMoveTracker() {
		Bukkit.getPluginManager().registerEvents(this, Matrix.getInstance());
	}
	public Set<UUID> getTrackedPlayers(){
		// Map.keySet is a view of the map, so removing a UUID here also removes that player's
		// history.
		return history.keySet();
	}
	public Queue<MovePos> getHistory(UUID uuid){
		return history.containsKey(uuid)?history.get(uuid):new ArrayDeque<>();
	}
	public static class MovePos{
		private Location location;
		private long timestamp;
		public Location getLocation() {
			return location;
		}
		public MovePos(Location location, long timestamp) {
			super();
			this.location = location;
			this.timestamp = timestamp;
		}
		public boolean canEqual(Object other) {
			return other instanceof MovePos;
		}
		@Override
		public boolean equals(Object other) {
			if(other==this)return true;
			if(!(other instanceof MovePos))return false;
			MovePos pos=(MovePos)other;
			// Asking the other object as well keeps equality symmetric if a subclass narrows
			// canEqual.
			if(!pos.canEqual(this))return false;
			if(getTimestamp()!=pos.getTimestamp())return false;
			Object thisLocation=getLocation();
			Object otherLocation=pos.getLocation();
			return thisLocation==null?otherLocation==null:thisLocation.equals(otherLocation);
		}
		public long getTimestamp() {
			return timestamp;
		}
		@Override
		public int hashCode() {
			int result=1;
			long time=getTimestamp();
			// XOR of the high and low 32 bits folds the 64-bit timestamp into an int; a null
			// location hashes as 43.
			result=result*59+(int)(time>>>32^time);
			Object loc=getLocation();
			result=result*59+(loc==null?43:loc.hashCode());
			return result;
		}
	}
}
