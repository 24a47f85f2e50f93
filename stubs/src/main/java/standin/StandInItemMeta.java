// Stand-in server's item meta: a display name and lore.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    /**
     * A copy, or null when there is no lore.
     */
    @Override
    public List<String> getLore() {
        return hasLore() ? new ArrayList<>(lore) : null;
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public StandInItemMeta clone() {
        StandInItemMeta copy = new StandInItemMeta();
        copy.displayName = displayName;
        copy.setLore(lore);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInItemMeta m && Objects.equals(displayName, m.displayName)
                && Objects.equals(getLore(), m.getLore());
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, getLore());
    }

    @Override
    public String toString() {
        return "ItemMeta{name=" + displayName + ", lore=" + getLore() + "}";
    }
}
