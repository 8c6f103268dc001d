// Stand-in for the Paper API: org.bukkit.Location, a position with a world, yaw and pitch.
package org.bukkit;

import java.util.Objects;
import org.bukkit.util.Vector;

public class Location implements Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;
    private float pitch;
    private float yaw;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0, 0);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return locToBlock(x);
    }

    public int getBlockY() {
        return locToBlock(y);
    }

    public int getBlockZ() {
        return locToBlock(z);
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    /** The unit vector along yaw and pitch: yaw 0 looks +z (south), 90 looks -x; pitch 90 looks down. */
    public Vector getDirection() {
        double turn = Math.toRadians(yaw);
        double tilt = Math.toRadians(pitch);
        double flat = Math.cos(tilt);
        return new Vector(-Math.sin(turn) * flat, -Math.sin(tilt), Math.cos(turn) * flat);
    }

    /** IllegalArgumentException when the other location is in another world. */
    public double distanceSquared(Location o) {
        if (world == null || o == null || !world.equals(o.getWorld())) {
            throw new IllegalArgumentException("No distance: the locations are not in one world");
        }
        return toVector().distanceSquared(o.toVector());
    }

    public Vector toVector() {
        return new Vector(x, y, z);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Location other && Objects.equals(world, other.world)
                && Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0
                && Double.compare(z, other.z) == 0 && Float.compare(pitch, other.pitch) == 0
                && Float.compare(yaw, other.yaw) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z, pitch, yaw);
    }

    @Override
    public String toString() {
        // The text here is this stub's own format; Bukkit's Location prints the form
        // Location{world=…,x=…,y=…,z=…,pitch=…,yaw=…}.
        return (world == null ? "?" : world.getName()) + " " + x + " " + y + " " + z + " (yaw " + yaw + ", pitch "
                + pitch + ")";
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public static int locToBlock(double loc) {
        return (int) Math.floor(loc);
    }
}
