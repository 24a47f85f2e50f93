package me.quanebex.matrix;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.NumberConversions;
import org.bukkit.util.Vector;

/**
 * 유틸리티 클래스 - 청크 로드 상태 확인용
 */
public class ChunkLoadChecker {

    /**
     * NumberConversions를 이용한 floor 연산
     */
    public static int floorToInt(double val) {
        return NumberConversions.floor(val);
    }

    /**
     * 난독화 문자열 디코더 (끝에서부터 두 키를 번갈아 XOR)
     */
    public static String xorChars(String str) {
        int l = (str = str).length();
        char[] chars = new char[l];
        while (--l >= 0) {
            chars[l] = (char) (str.charAt(l) ^ ((3 ^ 5) << 4 ^ (2 << 2 ^ 3)));
            // Keys alternate backward from the last character, so with an odd length index 0 takes
            // the same key as the last index.
            if (--l < 0) break;
            chars[l] = (char) (str.charAt(l) ^ (5 << 4 ^ 1 << 1));
        }
        return new String(chars);
    }

    /**
     * 주어진 Location이 속한 청크가 로딩되었는지 확인
     * @param loc 확인할 위치
     * @return 로딩 여부
     */
    public static boolean isChunkLoadedAtLocation(Location loc) {
        return isChunkLoaded(loc.getWorld(), loc.getX(), loc.getZ());
    }

    /**
     * 주어진 Vector가 속한 청크가 로딩되었는지 확인
     * @param world 월드
     * @param vec 확인할 벡터
     * @return 로딩 여부
     */
    public static boolean isChunkLoadedAtVector(World world, Vector vec) {
        return isChunkLoaded(world, vec.getX(), vec.getZ());
    }

    /**
     * 주어진 위치 주변 청크(3x3)가 모두 로딩되었는지 확인
     * @param loc 기준 위치
     * @return 로딩 여부
     */
    public static boolean areNeighborChunksLoadedAtLocation(Location loc) {
        return areNeighborChunksLoaded(loc.getWorld(), loc.getX(), loc.getZ());
    }

    /**
     * 특정 좌표가 속한 청크가 로딩되었는지 확인 (핵심 로직)
     * @param world 월드
     * @param x x 좌표
     * @param z z 좌표
     * @return 로딩 여부
     */
    public static boolean isChunkLoaded(World world, double x, double z) {
        // 청크 좌표 계산 (16x16 청크이므로 4비트 우측 시프트)
        return world.isChunkLoaded(floorToInt(x) >> 4, floorToInt(z) >> 4);
    }

    /**
     * 주어진 Location의 좌표가 속한 청크가 지정한 월드에서 로딩되었는지 확인
     */
    public static boolean isChunkLoadedAt(World world, Location loc) {
        return isChunkLoaded(world, loc.getX(), loc.getZ());
    }

    /**
     * 수동 floor 연산 구현 (정수가 아니면 음수일 때 1을 뺌)
     */
    public static int floorManual(double value) {
        int i = (int) value;
        // Integral values, negative ones included, return unchanged, so -3.0 gives -3 rather than
        // -4.
        if (i == value) {
            return i;
        }
        // The sign bit is 1 only for negatives, so non-integral negatives drop one more: -2.5
        // truncates to -2, then becomes -3, while 2.5 stays 2.
        return i - (int) (Double.doubleToRawLongBits(value) >>> 63);
    }

    /**
     * 주변 청크(3x3) 로딩 여부 확인 (핵심 로직)
     * @param world 월드
     * @param x 기준 x 좌표
     * @param z 기준 z 좌표
     * @return 주변 청크 로딩 여부
     */
    public static boolean areNeighborChunksLoaded(World world, double x, double z) {
        // Arithmetic shift keeps negative blocks in negative chunks: x = -1 gives chunk -1, x =
        // -17 gives chunk -2, x = 15 gives chunk 0.
        int chunkX = floorToInt(x) >> 4;
        int chunkZ = floorToInt(z) >> 4;

        int radius = 1; // 주변 1칸 (3x3)

        for (int i = chunkX - radius; i <= chunkX + radius; ++i) {
            for (int j = chunkZ - radius; j <= chunkZ + radius; ++j) {
                boolean loaded = world.isChunkLoaded(i, j);
                // Stops at the first unloaded chunk, so at most nine chunks are queried.
                if (!loaded) return false;
            }
        }
        return true;
    }
}
