// Stand-in server's protocol manager: passes client packets to packet listeners, then to the server.
package standin;

import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class StandInProtocolManager implements ProtocolManager {
    private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addPacketListener(PacketListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removePacketListeners(Plugin plugin) {
        listeners.removeIf(l -> l.getPlugin() == plugin);
    }

    /**
     * Listeners whose receiving whitelist holds the type run LOWEST priority first, skipping those
     * of disabled plug-ins; a listener that throws is logged. A stand-in player's server then
     * handles the packet unless it was cancelled.
     */
    @Override
    public void receiveClientPacket(Player sender, PacketContainer packet) {
        PacketEvent event = new PacketEvent(packet, sender);
        List<PacketListener> matching = new ArrayList<>();
        for (PacketListener l : listeners) {
            if (l.getReceivingWhitelist().getTypes().contains(packet.getType())) {
                matching.add(l);
            }
        }
        matching.sort(Comparator.comparing(l -> l.getReceivingWhitelist().getPriority()));
        for (PacketListener l : matching) {
            if (!l.getPlugin().isEnabled()) {
                continue;
            }
            try {
                l.onPacketReceiving(event);
            } catch (RuntimeException e) {
                Bukkit.getLogger().log(Level.SEVERE, l.getPlugin().getName() + " failed on " + packet.getType(), e);
            }
        }
        if (!event.isCancelled() && sender instanceof StandInPlayer player) {
            player.getServer().handlePacket(player, packet);
        }
    }
}
