#include <jni.h>
#include <stdio.h>

/* Totals of the previous call, so each call measures the time since then. */
static unsigned long long s_total = 0;
static unsigned long long s_idle = 0;

/*
 * Percentage (0..100) of CPU time that was not idle since the previous call, from the first
 * "cpu" line of /proc/stat: user nice system idle iowait irq softirq steal. Idle and iowait
 * count as idle.
 */
JNIEXPORT jint JNICALL Java_ms_salt_cpumonitormini_CPUMonitorMiniService_getCpuUsage(JNIEnv *env, jobject thiz)
{
	unsigned long long v[8] = { 0 };
	unsigned long long total = 0, idle, dTotal, dIdle;
	int i;
	FILE *fp = fopen("/proc/stat", "r");

	if (fp == NULL) {
		return 0;
	}
	fscanf(fp, "cpu %llu %llu %llu %llu %llu %llu %llu %llu",
			&v[0], &v[1], &v[2], &v[3], &v[4], &v[5], &v[6], &v[7]);
	fclose(fp);

	for (i = 0; i < 8; i++) {
		total += v[i];
	}
	idle = v[3] + v[4];
	dTotal = total - s_total;
	dIdle = idle - s_idle;
	s_total = total;
	s_idle = idle;

	if (dTotal == 0 || dIdle > dTotal) {
		return 0;
	}
	return (jint) ((dTotal - dIdle) * 100 / dTotal);
}
