package com.landarel.util.schedule;

public class SemesterScheduler
{
}
