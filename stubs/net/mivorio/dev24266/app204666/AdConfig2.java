// Stand-in for an ad network that this build does not enable: the app only holds a reference.
package net.mivorio.dev24266.app204666;

final class AdConfig2 {
}
