package com.landarel.util.schedule;

public class SemesterCreator
{
}
