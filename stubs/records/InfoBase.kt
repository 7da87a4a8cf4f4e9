// Stand-in for the obfuscated base class of small value records (plain Object behaviour).
package records

abstract class InfoBase
