/**
 * Holds a 3x4 fixed-point affine transform in which 4096 stands for 1.0, and composes scaling and
 * X or Z rotations onto it. Each scale or rotate call builds the elementary matrix in the shared
 * scratch instance and then post-multiplies it into this one, so the newest operation reaches a
 * point before the older ones. setTranslation resets the linear part to identity and replaces the
 * translation.
 */
public final class AffineMatrix
{
    /**
     * Shared scratch matrix used by the scale and rotate methods, so those methods are not reentrant.
     */
    static AffineMatrix scratch = new AffineMatrix();

    /**
     * Field mRC is row R, column C. Columns 0 to 2 form the linear part in 4096 units, and column
     * 3 holds the translation.
     */
    public int m00;
    public int m10;
    public int m20;
    public int m01;
    public int m11;
    public int m21;
    public int m02;
    public int m12;
    public int m22;
    public int m03;
    public int m13;
    public int m23;

    AffineMatrix() {
        setIdentity();
    }

    private void setIdentity()
    {
        m03 = 0;
        m13 = 0;
        m23 = 0;
        m02 = 0;
        m12 = 0;
        m22 = 4096;
        m01 = 0;
        m11 = 4096;
        m21 = 0;
        m00 = 4096;
        m10 = 0;
        m20 = 0;
    }

    /**
     * Replaces this matrix with this times other. Each row's old values are saved in the t locals
     * because the row's later entries still read them after m00, m10 or m20 is overwritten. Each
     * product sum is shifted right 12 to return to the 4096 scale.
     */
    private void multiplyBy(AffineMatrix other)
    {
        int om00 = other.m00;
        int om10 = other.m10;
        int om20 = other.m20;
        int om01 = other.m01;
        int om11 = other.m11;
        int om21 = other.m21;
        int om02 = other.m02;
        int om12 = other.m12;
        int om22 = other.m22;
        int om03 = other.m03;
        int om13 = other.m13;
        int om23 = other.m23;

        int t00 = m00;
        int t01 = m01;
        int t02 = m02;

        m00 = t00 * om00 + t01 * om10 + t02 * om20 >> 12;
        m01 = t00 * om01 + t01 * om11 + t02 * om21 >> 12;
        m02 = t00 * om02 + t01 * om12 + t02 * om22 >> 12;
        // The new translation is other's translation run through this row's old linear part, plus
        // the row's own translation. For example, identity with m03 = 100 multiplied by a pure
        // translation of 50 gives 150.
        m03 = (t00 * om03 + t01 * om13 + t02 * om23 >> 12) + m03;

        int t10 = m10;
        int t11 = m11;
        int t12 = m12;

        m10 = t10 * om00 + t11 * om10 + t12 * om20 >> 12;
        m11 = t10 * om01 + t11 * om11 + t12 * om21 >> 12;
        m12 = t10 * om02 + t11 * om12 + t12 * om22 >> 12;
        m13 = (t10 * om03 + t11 * om13 + t12 * om23 >> 12) + m13;

        int t20 = m20;
        int t21 = m21;
        int t22 = m22;

        m20 = t20 * om00 + t21 * om10 + t22 * om20 >> 12;
        m21 = t20 * om01 + t21 * om11 + t22 * om21 >> 12;
        m22 = t20 * om02 + t21 * om12 + t22 * om22 >> 12;
        m23 = (t20 * om03 + t21 * om13 + t22 * om23 >> 12) + m23;
    }

    private void setScale(int sx, int sy, int sz)
    {
        m00 = sx;
        m01 = 0;
        m02 = 0;
        m03 = 0;
        m10 = 0;
        m11 = sy;
        m12 = 0;
        m13 = 0;
        m20 = 0;
        m21 = 0;
        m22 = sz;
        m23 = 0;
    }

    final void scale(int x, int y, int z)
    {
        scratch.setIdentity();
        // Inputs use 256 as 1.0 and are rescaled to 4096, so x = 256 gives 4096 and x = 128 gives
        // 2048.
        scratch.setScale(x * 4096 >> 8, y * 4096 >> 8, z * 4096 >> 8);
        multiplyBy(scratch);
    }

    final void setTranslation(int x, int y, int z)
    {
        // Coordinates are multiplied by 16, so x = 3 stores 48.
        m03 = x << 4;
        m13 = y << 4;
        m23 = z << 4;

        m02 = 0;
        m12 = 0;
        m22 = 4096;

        m01 = 0;
        m11 = 4096;
        m21 = 0;

        m00 = 4096;
        m10 = 0;
        m20 = 0;
    }

    private void setRotationX(int angle)
    {
        int s = FixedMath.sin(angle);
        int c = FixedMath.cos(angle);

        m00 = 4096;
        m10 = 0;
        m20 = 0;

        m01 = 0;
        m11 = c;
        m21 = s;

        m02 = 0;
        m12 = -s;
        m22 = c;

        m03 = 0;
        m13 = 0;
        m23 = 0;
    }

    private void setRotationZ(int angle)
    {
        int s = FixedMath.sin(angle);
        int c = FixedMath.cos(angle);

        m00 = c;
        m10 = s;
        m20 = 0;

        m01 = -s;
        m11 = c;
        m21 = 0;

        m02 = 0;
        m12 = 0;
        m22 = 4096;

        m03 = 0;
        m13 = 0;
        m23 = 0;
    }

    final void rotateX(int angle) {
        scratch.setIdentity();
        scratch.setRotationX(angle);
        multiplyBy(scratch);
    }

    final void rotateZ(int angle)
    {
        scratch.setIdentity();
        scratch.setRotationZ(angle);
        multiplyBy(scratch);
    }
}
