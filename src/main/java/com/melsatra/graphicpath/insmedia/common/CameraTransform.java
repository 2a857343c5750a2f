/*
 * Holds a camera's yaw, pitch and roll, vertical field of view, distance, image size and a facing
 * value, with angles kept in radians. The static factories take degrees and convert them. The
 * X-FOV factory turns a horizontal FOV into the stored vertical one through ExchangeFov, and
 * getXFov turns it back using the current aspect. The setters store values as given, without
 * conversion.
 */
package com.melsatra.graphicpath.insmedia.common;

public class CameraTransform {
	private float yaw; // 弧度
	private float pitch;
	private float roll;
	private float yFov; // 仅限控制Y轴Fov
	private float distance;
	private int width;
	private int height;
	private int facing;

	/**
	 * Angles here are taken as already in radians and stored unchanged; facing defaults to 0.
	 */
	public CameraTransform(float yaw, float pitch, float roll, float yFov, float distance, int imageWidth, int imageHeight) {
		this(yaw, pitch, roll, yFov, distance, imageWidth, imageHeight, 0);
	}

	public CameraTransform(float yaw, float pitch, float roll, float yFov, float distance, int imageWidth, int imageHeight, int facing) {
		this.yaw = yaw;
		this.pitch = pitch;
		this.roll = roll;
		this.yFov = yFov;
		this.distance = distance;
		this.width = imageWidth;
		this.height = imageHeight;
		this.facing = facing;
	}

	public static CameraTransform CreateWidthYFovDegree(float yaw, float pitch, float roll, float yFovDegree, float distance, int imageWidth, int imageHeight) {
		return CreateWidthYFovDegree(yaw, pitch, roll, yFovDegree, distance, imageWidth, imageHeight, 0);
	}

	public static CameraTransform CreateWidthXFovDegree(float yaw, float pitch, float roll, float xFovDegree, float distance, int imageWidth, int imageHeight) {
		return CreateWidthXFovDegree(yaw, pitch, roll, xFovDegree, distance, imageWidth, imageHeight, 0);
	}

	public CameraTransform() {
		this.yaw = 0.0f;
		this.pitch = 0.0f;
		this.roll = 0.0f;
		// A negative yFov makes isValid false until a real FOV is set.
		this.yFov = -1; // Default invalid value
		this.distance = 1.0f;// 默认距离是1
		this.width = 0;
		this.height = 0;
	}

	public static CameraTransform CreateWidthXFovDegree(float yaw, float pitch, float roll, float xFovDegree, float distance, int imageWidth, int imageHeight, int facing) {
		CameraTransform obj = new CameraTransform();
		obj.yaw = (float) Math.toRadians(yaw);
		obj.pitch = (float) Math.toRadians(pitch);
		obj.roll = (float) Math.toRadians(roll);
		double xFov = Math.toRadians(xFovDegree);
		// The cast avoids integer division, so 1920x1080 gives 1.777… rather than 1.
		double aspect = (double) imageWidth / imageHeight;
		// Passing height/width maps horizontal to vertical: 90° across 1920x1080 gives
		// tan(45°)·0.5625 = 0.5625, and 2·atan(0.5625) ≈ 1.025 rad ≈ 58.7°.
		obj.yFov = (float) ExchangeFov(xFov, 1.0 / aspect);
		obj.distance = distance;
		obj.width = imageWidth;
		obj.height = imageHeight;
		obj.facing = facing;
		return obj;
	}

	public static CameraTransform CreateWidthYFovDegree(float yaw, float pitch, float roll, float yFovDegree, float distance, int imageWidth, int imageHeight, int facing) {
		CameraTransform obj = new CameraTransform();
		obj.yaw = (float) Math.toRadians(yaw);
		obj.pitch = (float) Math.toRadians(pitch);
		obj.roll = (float) Math.toRadians(roll);
		obj.yFov = (float) Math.toRadians(yFovDegree);
		obj.distance = distance;
		obj.width = imageWidth;
		obj.height = imageHeight;
		obj.facing = facing;
		return obj;
	}

	/**
	 * Scales the tangent of the half-angle by the ratio of target extent to source extent, then
	 * doubles the arctangent; fov is in radians, and so is the result.
	 */
	public static double ExchangeFov(double fov, double aspectRatio) {
		return 2 * Math.atan(Math.tan(fov * 0.5) * aspectRatio);
	}

	public float getYaw() {
		return this.yaw;
	}

	public float getPitch() {
		return this.pitch;
	}

	public float getRoll() {
		return this.roll;
	}

	public float getXFov() {
		return (float) ExchangeFov(yFov, getAspect());
	}

	public float getYFov() {
		return this.yFov;
	}

	/**
	 * With a zero width or height this falls back to 1, so getXFov then equals yFov.
	 */
	public float getAspect() {
		if (width == 0 || height == 0) {
			return 1f;
		} else {
			return (float) width / height;
		}
	}

	public float getDistance() {
		return this.distance;
	}

	public int getFacing() {
		return this.facing;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Needs a positive size and a non-negative yFov, which the no-argument constructor alone does
	 * not provide.
	 */
	public boolean isValid() {
		return width > 0 && height > 0 && yFov >= 0;
	}

	/**
	 * These setters do not convert degrees, so angle values must already be in radians.
	 */
	public void setYaw(float yaw) {
		this.yaw = yaw;
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
	}

	public void setRoll(float roll) {
		this.roll = roll;
	}

	public void setYFov(float yFov) {
		this.yFov = yFov;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public void setFacing(int facing) {
		this.facing = facing;
	}

	public void setWidth(int imageWidth) {
		this.width = imageWidth;
	}

	public void setHeight(int imageHeight) {
		this.height = imageHeight;
	}
}
