// A cloud function for the stand-in gateway: the sum of the event's a and b.
exports.main = async (event) => ({ sum: Number(event.a) + Number(event.b) });
