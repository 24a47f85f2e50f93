/*
 * Keeps a rolling history of at most 20 timestamped locations for one LivingEntity, referenced
 * weakly so the tracker does not keep the entity alive. setEntity binds an entity and clears the
 * history whenever a different one is given; recordPosition appends the current location and bumps
 * count; getPositionsSince filters that history by timestamp. reset clears the count, the
 * reference and the queue together.
 */
package me.quanebex.matrix;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import lombok.Getter;
import org.bukkit.entity.LivingEntity;

public class PositionTracker {
    private final Queue<PlayerMoveTracker.MovePos> path = new ArrayDeque<>();
    private WeakReference<LivingEntity> entity;
    @Getter
    private int count;

    public void recordPosition() {
        int[] code = Matrix.flowGuard();
        final LivingEntity entity = getEntity();
        if (code == null) {
            return;
        }
        if (entity == null) {
            return;
        }
        count++;
        // The clone gives the stored entry its own Location object, independent of later movement.
        path.add(new PlayerMoveTracker.MovePos(entity.getLocation().clone(), TimeUtil.currentTime()));
        // keep at most 20 positions
        if (path.size() <= 20) {
            return;
        }
        // Drops the oldest entry, so after the 21st record the queue is back to 20; count is not
        // reduced and keeps counting every record.
        path.poll();
    }

    public void reset() {
        count = 0;
        entity = null;
        path.clear();
    }

    public List<PlayerMoveTracker.MovePos> getPositionsSince(long time) {
        int[] code = Matrix.flowGuard();
        final List<PlayerMoveTracker.MovePos> result = new ArrayList<>();

        for (final PlayerMoveTracker.MovePos pos : path) {
            // Keeps entries whose timestamp is at or after time; the queue keeps insertion order,
            // so the result runs oldest first.
            if (code != null && Long.compare(pos.getTimestamp(), time) >= 0) {
                result.add(pos);
            }
            if (code == null) {
                break;
            }
        }

        return result;
    }

    public void setEntity(final LivingEntity entity) {
        int[] code = Matrix.flowGuard();
        final LivingEntity current = getEntity();
        if (code != null && current == null) {
            reset();
            this.entity = new WeakReference<>(entity);
            return;
        }

        // Rebinding the same entity, compared with equals, keeps the path and count; a different
        // entity clears them first.
        if (!current.equals(entity)) {
            reset();
            this.entity = new WeakReference<>(entity);
        }
    }

    public LivingEntity getEntity() {
        int[] code = Matrix.flowGuard();
        if (code == null) {
            return (LivingEntity) entity;
        }
        if (entity == null) {
            return null;
        }
        // Returns null once the referenced entity has been garbage collected.
        return entity.get();
    }

    public Queue<PlayerMoveTracker.MovePos> getPath() {
        // Returns the live queue rather than a copy, so changes made by callers alter the
        // tracker's history.
        return path;
    }
}
