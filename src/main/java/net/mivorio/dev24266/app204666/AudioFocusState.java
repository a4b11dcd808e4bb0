/*
 * Audio focus levels: two without focus, differing in ducking, and one focused.
 */
package net.mivorio.dev24266.app204666;

enum AudioFocusState
{

    NoFocusNoDuck, NoFocusCanDuck, Focused
}
