// Stand-in for Vystorm Core: Point3, a point in world space.
package Vystorm.vystorm_core.visual;

public record Point3(double x, double y, double z) {
}
