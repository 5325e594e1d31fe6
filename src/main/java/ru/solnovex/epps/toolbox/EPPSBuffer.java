package ru.solnovex.epps.toolbox;

// a packet buffer of the EPPS library; nothing here calls its members
public class EPPSBuffer {
}
